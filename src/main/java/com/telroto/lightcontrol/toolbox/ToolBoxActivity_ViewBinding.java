/*
 * Connects ToolBoxActivity to its layout. The two text views are looked up into the activity
 * fields, and fourteen clickable views are each found, stored in a field, and given a debouncing
 * listener that forwards to the single onClick. unbind reverses all of it: it nulls the activity
 * fields, removes each listener, and drops the stored views. Because onClick switches on the view
 * id, the order in which the views are wired here has no effect on behaviour.
 */
package com.telroto.lightcontrol.toolbox;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class ToolBoxActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; its null state is what makes a second unbind fail.
   */
  private ToolBoxActivity target;

  /**
   * Each of these view fields is kept only so that unbind can remove the listener it was given.
   */
  private View backHomeView;

  private View sensorActivationView;

  private View lampSettingsView;

  private View lightNumberView;

  private View groupSceneModeView;

  private View cloudsView;

  private View networkManagerView;

  private View nameManagerView;

  private View remoteControlView;

  private View setTagView;

  private View otaView;

  private View conditionSearchView;

  private View searchView;

  private View checkUpgradeView;

  /**
   * Takes the decor view as the root, so this must run after setContentView or the lookups fail.
   */
  public ToolBoxActivity_ViewBinding(ToolBoxActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ToolBoxActivity_ViewBinding(final ToolBoxActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not a TextView; the quoted
    // text names the field in that error.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    // A missing clickable view also throws, naming onClick as the method that needed it.
    view = Utils.findRequiredView(source, R.id.tv_back_home, "method 'onClick'");
    backHomeView = view;
    // Passes the tapped view on so that onClick can branch on its id; quick repeat taps are
    // dropped by the debouncing base class.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sensor_activation, "method 'onClick'");
    sensorActivationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_lamp_settings, "method 'onClick'");
    lampSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_light_number, "method 'onClick'");
    lightNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_group_scene_mode, "method 'onClick'");
    groupSceneModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clouds, "method 'onClick'");
    cloudsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_network_manager, "method 'onClick'");
    networkManagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_name_manager, "method 'onClick'");
    nameManagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remote_control, "method 'onClick'");
    remoteControlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_set_tag, "method 'onClick'");
    setTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ota, "method 'onClick'");
    otaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_condition_search, "method 'onClick'");
    conditionSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onClick'");
    searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The upgrade check goes through the same onClick as the navigation buttons; its switch case
    // runs the check rather than opening a screen.
    view = Utils.findRequiredView(source, R.id.btn_check_upgrade, "method 'onClick'");
    checkUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ToolBoxActivity target = this.target;
    // Clearing target before the field resets means any later unbind call hits this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's text view fields are null, so any later access to them throws
    // NullPointerException.
    target.tvTitle = null;
    target.tvVersion = null;

    // Listener removal needs the stored view because the activity keeps no field for these
    // buttons.
    backHomeView.setOnClickListener(null);
    backHomeView = null;
    sensorActivationView.setOnClickListener(null);
    sensorActivationView = null;
    lampSettingsView.setOnClickListener(null);
    lampSettingsView = null;
    lightNumberView.setOnClickListener(null);
    lightNumberView = null;
    groupSceneModeView.setOnClickListener(null);
    groupSceneModeView = null;
    cloudsView.setOnClickListener(null);
    cloudsView = null;
    networkManagerView.setOnClickListener(null);
    networkManagerView = null;
    nameManagerView.setOnClickListener(null);
    nameManagerView = null;
    remoteControlView.setOnClickListener(null);
    remoteControlView = null;
    setTagView.setOnClickListener(null);
    setTagView = null;
    otaView.setOnClickListener(null);
    otaView = null;
    conditionSearchView.setOnClickListener(null);
    conditionSearchView = null;
    searchView.setOnClickListener(null);
    searchView = null;
    checkUpgradeView.setOnClickListener(null);
    checkUpgradeView = null;
  }
}
