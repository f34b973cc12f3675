/*
 * Connects a MainActivity to the views of its layout. The constructor looks up each required view
 * under the source view and stores it into the activity's fields. It also attaches debounced click
 * listeners that forward to the activity's onScene, onControl, onFlash, onClick and
 * onChangePassword handlers. Every clickable view is kept in a private field of this binder so
 * that unbind can later detach its listener. Construction throws if any view is missing or has the
 * wrong type, and unbind may be called only once, after which the activity's view fields are null.
 */
package com.telroto.lightcontrol;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.customview.DrawableVerticalToggleButton;
import com.telroto.lightcontrol.customview.VerticalSeekBar;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Doubles as the bound/unbound flag: it is set once by the constructor and cleared by unbind, so
   * a null here means the bindings were already released.
   */
  private MainActivity target;

  /**
   * Each of these view fields holds a view that received a click listener; they are read only by
   * unbind, which uses them to remove those listeners.
   */
  private View view7f09009b;

  private View view7f09009c;

  private View view7f09009d;

  private View view7f09009e;

  private View view7f09009f;

  private View view7f0900a0;

  private View view7f090074;

  private View view7f090073;

  private View view7f0900c6;

  private View view7f0900bc;

  private View view7f09008e;

  private View view7f090090;

  private View view7f0900c5;

  private View view7f090095;

  private View view7f0900b6;

  private View view7f0900d0;

  private View view7f090094;

  private View view7f09008c;

  private View view7f09007c;

  /**
   * Searches the activity's whole window through its decor view, so it must run after the activity
   * has set its content; before that, the required lookups find nothing and throw.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The target parameter is final so the anonymous click listeners below can capture it; each
   * listener therefore keeps a reference to the activity for as long as it stays attached to its
   * view.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when no view with this id exists under source; the description
    // string only feeds the error message, naming the field and handler that needed the view.
    view = Utils.findRequiredView(source, R.id.btn_mode_1, "field 'btnMode1' and method 'onScene'");
    // castView checks the found view against Button and throws with the field description if the
    // layout holds a different widget type under this id.
    target.btnMode1 = Utils.castView(view, R.id.btn_mode_1, "field 'btnMode1'", Button.class);
    // Kept so unbind can later clear this button's listener even after the activity's field has
    // been set to null.
    view7f09009b = view;
    // DebouncingOnClickListener ignores a rapid repeat click before it reaches doClick, so the
    // handler is not run twice for one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mode_2, "field 'btnMode2' and method 'onScene'");
    target.btnMode2 = Utils.castView(view, R.id.btn_mode_2, "field 'btnMode2'", Button.class);
    view7f09009c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mode_3, "field 'btnMode3' and method 'onScene'");
    target.btnMode3 = Utils.castView(view, R.id.btn_mode_3, "field 'btnMode3'", Button.class);
    view7f09009d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mode_4, "field 'btnMode4' and method 'onScene'");
    target.btnMode4 = Utils.castView(view, R.id.btn_mode_4, "field 'btnMode4'", Button.class);
    view7f09009e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mode_5, "field 'btnMode5' and method 'onScene'");
    target.btnMode5 = Utils.castView(view, R.id.btn_mode_5, "field 'btnMode5'", Button.class);
    view7f09009f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    // All six mode buttons forward to the same onScene handler, so that handler has to tell them
    // apart through the view it receives.
    view = Utils.findRequiredView(source, R.id.btn_mode_6, "field 'btnMode6' and method 'onScene'");
    target.btnMode6 = Utils.castView(view, R.id.btn_mode_6, "field 'btnMode6'", Button.class);
    view7f0900a0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScene(v);
      }
    });
    // The four control radio buttons share the onControl handler, so onControl has to tell them
    // apart through the view it receives.
    view = Utils.findRequiredView(source, R.id.btn_always_open, "field 'btnAlwaysOpen' and method 'onControl'");
    target.btnAlwaysOpen = Utils.castView(view, R.id.btn_always_open, "field 'btnAlwaysOpen'", RadioButton.class);
    view7f090074 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onControl(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_always_close, "field 'btnAlwaysClose' and method 'onControl'");
    target.btnAlwaysClose = Utils.castView(view, R.id.btn_always_close, "field 'btnAlwaysClose'", RadioButton.class);
    view7f090073 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onControl(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sleep_mode, "field 'btnSleepMode' and method 'onControl'");
    target.btnSleepMode = Utils.castView(view, R.id.btn_sleep_mode, "field 'btnSleepMode'", RadioButton.class);
    view7f0900c6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onControl(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sensor_control, "field 'btnSensorControl' and method 'onControl'");
    target.btnSensorControl = Utils.castView(view, R.id.btn_sensor_control, "field 'btnSensorControl'", RadioButton.class);
    view7f0900bc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onControl(v);
      }
    });
    // Both flash radio buttons forward to onFlash, which receives the clicked view to decide
    // between them.
    view = Utils.findRequiredView(source, R.id.btn_flash_a_second, "field 'btnFlashASecond' and method 'onFlash'");
    target.btnFlashASecond = Utils.castView(view, R.id.btn_flash_a_second, "field 'btnFlashASecond'", RadioButton.class);
    view7f09008e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFlash(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_flash_stop, "field 'btnFlashStop' and method 'onFlash'");
    target.btnFlashStop = Utils.castView(view, R.id.btn_flash_stop, "field 'btnFlashStop'", RadioButton.class);
    view7f090090 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFlash(v);
      }
    });
    // The seek bars, percentage labels and debug toggle below are bound without listeners, so no
    // view field of this binder keeps them and unbind only nulls the activity's fields for them.
    target.seekBarBrightness = Utils.findRequiredViewAsType(source, R.id.seekbar_brightness, "field 'seekBarBrightness'", VerticalSeekBar.class);
    target.seekBarStandbyBrightness = Utils.findRequiredViewAsType(source, R.id.seekbar_standby_brightness, "field 'seekBarStandbyBrightness'", VerticalSeekBar.class);
    target.seekBarColorTemperature = Utils.findRequiredViewAsType(source, R.id.seekbar_color_temperature, "field 'seekBarColorTemperature'", VerticalSeekBar.class);
    target.tvBrightnessPercent = Utils.findRequiredViewAsType(source, R.id.brightness_percent, "field 'tvBrightnessPercent'", TextView.class);
    target.tvStandbyBrightnessPercent = Utils.findRequiredViewAsType(source, R.id.standby_brightness_percent, "field 'tvStandbyBrightnessPercent'", TextView.class);
    target.tvColorTemplatePercent = Utils.findRequiredViewAsType(source, R.id.color_temperature_percent, "field 'tvColorTemplatePercent'", TextView.class);
    target.btnDebugMode = Utils.findRequiredViewAsType(source, R.id.debug_mode, "field 'btnDebugMode'", DrawableVerticalToggleButton.class);
    // The next six views get no field on the activity; they are looked up only to attach
    // listeners, and all of them forward to the shared onClick handler.
    view = Utils.findRequiredView(source, R.id.btn_settings, "method 'onClick'");
    view7f0900c5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_light_number, "method 'onClick'");
    view7f090095 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_scene_mode, "method 'onClick'");
    view7f0900b6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tools_box, "method 'onClick'");
    view7f0900d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_light_list, "method 'onClick'");
    view7f090094 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_detail, "method 'onClick'");
    view7f09008c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Like the onClick views, this one is bound only for its listener and calls onChangePassword
    // with the clicked view.
    view = Utils.findRequiredView(source, R.id.btn_change_password, "method 'onChangePassword'");
    view7f09007c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChangePassword(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied into a local because the field is cleared before the activity's fields are nulled.
    MainActivity target = this.target;
    // A second call finds the field already null and throws, so each binder can be unbound only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binder no longer refers to the activity even though the remaining steps
    // still use the local copy.
    this.target = null;

    // Nulling the activity's view fields drops its references to the views, so later use of them
    // after unbind fails instead of touching stale widgets.
    target.btnMode1 = null;
    target.btnMode2 = null;
    target.btnMode3 = null;
    target.btnMode4 = null;
    target.btnMode5 = null;
    target.btnMode6 = null;
    target.btnAlwaysOpen = null;
    target.btnAlwaysClose = null;
    target.btnSleepMode = null;
    target.btnSensorControl = null;
    target.btnFlashASecond = null;
    target.btnFlashStop = null;
    target.seekBarBrightness = null;
    target.seekBarStandbyBrightness = null;
    target.seekBarColorTemperature = null;
    target.tvBrightnessPercent = null;
    target.tvStandbyBrightnessPercent = null;
    target.tvColorTemplatePercent = null;
    target.btnDebugMode = null;

    // Removing each listener breaks the chain from view to listener to activity, because every
    // anonymous listener captured the target; the views alone could otherwise keep the activity
    // reachable.
    view7f09009b.setOnClickListener(null);
    // Nulling the field after detaching drops the binder's own reference to the view as well.
    view7f09009b = null;
    view7f09009c.setOnClickListener(null);
    view7f09009c = null;
    view7f09009d.setOnClickListener(null);
    view7f09009d = null;
    view7f09009e.setOnClickListener(null);
    view7f09009e = null;
    view7f09009f.setOnClickListener(null);
    view7f09009f = null;
    view7f0900a0.setOnClickListener(null);
    view7f0900a0 = null;
    view7f090074.setOnClickListener(null);
    view7f090074 = null;
    view7f090073.setOnClickListener(null);
    view7f090073 = null;
    view7f0900c6.setOnClickListener(null);
    view7f0900c6 = null;
    view7f0900bc.setOnClickListener(null);
    view7f0900bc = null;
    view7f09008e.setOnClickListener(null);
    view7f09008e = null;
    view7f090090.setOnClickListener(null);
    view7f090090 = null;
    view7f0900c5.setOnClickListener(null);
    view7f0900c5 = null;
    view7f090095.setOnClickListener(null);
    view7f090095 = null;
    view7f0900b6.setOnClickListener(null);
    view7f0900b6 = null;
    view7f0900d0.setOnClickListener(null);
    view7f0900d0 = null;
    view7f090094.setOnClickListener(null);
    view7f090094 = null;
    view7f09008c.setOnClickListener(null);
    view7f09008c = null;
    view7f09007c.setOnClickListener(null);
    // After this point the binder holds no references at all and nothing resets target, so binding
    // again needs a new MainActivity_ViewBinding.
    view7f09007c = null;
  }
}
