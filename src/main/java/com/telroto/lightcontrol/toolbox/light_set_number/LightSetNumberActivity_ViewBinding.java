/*
 * Wires the activity's view fields. Each required view is looked up by id in the given root and
 * assigned to the matching field, and unbind later clears them all.
 */
package com.telroto.lightcontrol.toolbox.light_set_number;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class LightSetNumberActivity_ViewBinding implements Unbinder {
    private LightSetNumberActivity target;

    public LightSetNumberActivity_ViewBinding(LightSetNumberActivity target) {
        // Uses the window's decor view as the root, so the activity's content view must already be
        // set.
        this(target, target.getWindow().getDecorView());
    }

    public LightSetNumberActivity_ViewBinding(LightSetNumberActivity target, View source) {
        this.target = target;

        // Each lookup is required. The description string names the field in the error raised when
        // a view is missing or has the wrong type.
        target.editNumber = Utils.findRequiredViewAsType(source, R.id.et_address, "field 'editNumber'", EditText.class);
        target.panelBind = Utils.findRequiredViewAsType(source, R.id.name_panel, "field 'panelBind'", LinearLayout.class);
        target.panelTag = Utils.findRequiredViewAsType(source, R.id.tag_set_box, "field 'panelTag'", LinearLayout.class);
        target.panelNeighbour = Utils.findRequiredViewAsType(source, R.id.neighbour_set_box, "field 'panelNeighbour'", LinearLayout.class);
        target.panelRemote = Utils.findRequiredViewAsType(source, R.id.remote_set_box, "field 'panelRemote'", LinearLayout.class);
        target.panelNetwork = Utils.findRequiredViewAsType(source, R.id.network_settings, "field 'panelNetwork'", LinearLayout.class);
        target.panelContainer = Utils.findRequiredViewAsType(source, R.id.panel_container, "field 'panelContainer'", LinearLayout.class);
        target.paddingView = Utils.findRequiredView(source, R.id.padding, "field 'paddingView'");
        target.btnBind = Utils.findRequiredViewAsType(source, R.id.btn_bind, "field 'btnBind'", Button.class);
    }

    @Override
    public void unbind() {
        LightSetNumberActivity target = this.target;
        // A second unbind throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the activity's references to the bound views.
        target.editNumber = null;
        target.panelBind = null;
        target.panelTag = null;
        target.panelNeighbour = null;
        target.panelRemote = null;
        target.panelNetwork = null;
        target.panelContainer = null;
        target.paddingView = null;
        target.btnBind = null;
    }
}
