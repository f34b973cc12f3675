/*
 * Connects a RemoteControlActivity to its layout by storing thirteen views in the activity's
 * fields. It also attaches click handlers to six views, which forward to the activity's
 * connection, send and navigation methods. The constructor does every lookup at once and throws if
 * a required view is missing or has the wrong type. The clickable views are also kept in this
 * object so that unbind can remove their listeners. Three of them (back home, back to toolbox and
 * close connection) have no activity field.
 */
package com.telroto.lightcontrol.toolbox.remoteControl;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;

public class RemoteControlActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value marks the binding as released.
   */
  private RemoteControlActivity target;

  private View btnOpenConnectionView;

  private View btnSendSceneView;

  private View btnSendNamesView;

  private View btnBackHomeView;

  private View tvBackToToolboxView;

  private View btnCloseConnectionView;

  public RemoteControlActivity_ViewBinding(RemoteControlActivity target) {
    // The decor view is used as the root, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public RemoteControlActivity_ViewBinding(final RemoteControlActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'ivStatus'", ImageView.class);
    target.listViewCommands = Utils.findRequiredViewAsType(source, R.id.listview_command, "field 'listViewCommands'", ListView.class);
    target.etProductKey = Utils.findRequiredViewAsType(source, R.id.et_product_key, "field 'etProductKey'", EditText.class);
    target.etDeviceName = Utils.findRequiredViewAsType(source, R.id.et_device_name, "field 'etDeviceName'", EditText.class);
    target.etDeviceSecret = Utils.findRequiredViewAsType(source, R.id.et_device_secret, "field 'etDeviceSecret'", EditText.class);
    target.etUrl = Utils.findRequiredViewAsType(source, R.id.et_url, "field 'etUrl'", EditText.class);
    target.toggleRemote = Utils.findRequiredViewAsType(source, R.id.control_remote, "field 'toggleRemote'", ToggleButton.class);
    // This view is both stored as btnConnect, so the activity can enable and disable it, and given
    // a click handler.
    view = Utils.findRequiredView(source, R.id.btn_open_connection, "field 'btnConnect' and method 'onOpenConnection'");
    target.btnConnect = Utils.castView(view, R.id.btn_open_connection, "field 'btnConnect'", Button.class);
    btnOpenConnectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOpenConnection(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_scene, "field 'btnSendScene' and method 'onSendScene'");
    target.btnSendScene = Utils.castView(view, R.id.btn_send_scene, "field 'btnSendScene'", Button.class);
    btnSendSceneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSendScene(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_names, "field 'btnSendNames' and method 'onSendNames'");
    target.btnSendNames = Utils.castView(view, R.id.btn_send_names, "field 'btnSendNames'", Button.class);
    btnSendNamesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSendNames(clicked);
      }
    });
    // The alias drop-down must be a DropEditText, or castView inside this lookup throws.
    target.dropEditText = Utils.findRequiredViewAsType(source, R.id.et_device_alias, "field 'dropEditText'", DropEditText.class);
    // Both navigation views route to the same onClick, which chooses its action by the clicked
    // view's id.
    view = Utils.findRequiredView(source, R.id.btn_back_home, "method 'onClick'");
    btnBackHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_back_to_toolbox, "method 'onClick'");
    tvBackToToolboxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Close connection has no field, so the activity never disables it.
    view = Utils.findRequiredView(source, R.id.btn_close_connection, "method 'onCloseConnection'");
    btnCloseConnectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCloseConnection(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    RemoteControlActivity target = this.target;
    // Because target is nulled first, a repeated unbind fails here instead of clearing the
    // activity's fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvStatus = null;
    target.ivStatus = null;
    target.listViewCommands = null;
    target.etProductKey = null;
    target.etDeviceName = null;
    target.etDeviceSecret = null;
    target.etUrl = null;
    target.toggleRemote = null;
    target.btnConnect = null;
    target.btnSendScene = null;
    target.btnSendNames = null;
    target.dropEditText = null;

    // Each listener is removed before the view reference is dropped, so the views no longer call
    // into the released activity.
    btnOpenConnectionView.setOnClickListener(null);
    btnOpenConnectionView = null;
    btnSendSceneView.setOnClickListener(null);
    btnSendSceneView = null;
    btnSendNamesView.setOnClickListener(null);
    btnSendNamesView = null;
    btnBackHomeView.setOnClickListener(null);
    btnBackHomeView = null;
    tvBackToToolboxView.setOnClickListener(null);
    tvBackToToolboxView = null;
    btnCloseConnectionView.setOnClickListener(null);
    btnCloseConnectionView = null;
  }
}
