/*
 * Binds LampSettingsActivity to its layout by looking up panel_container into the activity's
 * panelContainer field and routing debounced clicks on the load-settings button to onLoad. unbind
 * reverses both and may run only once.
 */
package com.telroto.lightcontrol.toolbox.settings;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class LampSettingsActivity_ViewBinding implements Unbinder {
    private LampSettingsActivity target;

    private View loadSettingsView;

    /**
     * Uses the window's decor view as the root for the lookups.
     */
    public LampSettingsActivity_ViewBinding(LampSettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LampSettingsActivity_ViewBinding(LampSettingsActivity target, View source) {
        this.target = target;

        View view;
        // Both required lookups throw if their id is missing from source.
        target.panelContainer = Utils.findRequiredViewAsType(source, R.id.panel_container, "field 'panelContainer'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_load_settings, "method 'onLoad'");
        loadSettingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onLoad(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        LampSettingsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.panelContainer = null;

        // Removing the listener drops the anonymous listener's captured reference to the activity.
        loadSettingsView.setOnClickListener(null);
        loadSettingsView = null;
    }
}
