/*
 * Connects an OtaActivity to its layout by finding two text views and two buttons and storing them
 * in the activity's fields. It also attaches click handlers that forward to the activity's load,
 * OTA, auto-OTA and count-reset methods. The constructor does every lookup at once and throws if a
 * view is missing or has the wrong type. The four clickable views are also kept in this object so
 * that unbind can detach their listeners. The auto-OTA and count-reset views have no activity
 * field at all.
 */
package com.telroto.lightcontrol.toolbox.ota;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class OtaActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value marks the binding as released, so a
   * second unbind throws.
   */
  private OtaActivity target;

  private View btnLoadOtaFileView;

  private View btnOtaView;

  private View btnAutoOtaView;

  private View btnCountResetView;

  public OtaActivity_ViewBinding(OtaActivity target) {
    // The window's decor view is used as the root, so ids anywhere in the activity's content
    // resolve. The content view must already be set, or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public OtaActivity_ViewBinding(final OtaActivity target, View source) {
    this.target = target;

    View view;
    target.textViewOtaFile = Utils.findRequiredViewAsType(source, R.id.tv_ota_file, "field 'textViewOtaFile'", TextView.class);
    // The description string is used only in the exception message thrown when the id is absent or
    // the view has the wrong type.
    view = Utils.findRequiredView(source, R.id.btn_load_ota_file, "field 'btnLoad' and method 'onLoadOtaFile'");
    target.btnLoad = Utils.castView(view, R.id.btn_load_ota_file, "field 'btnLoad'", Button.class);
    btnLoadOtaFileView = view;
    // A debouncing listener drops a click that arrives while a previous click is still being
    // handled, so a double tap does not start two loads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoadOtaFile(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ota, "field 'btnOta' and method 'onOta'");
    target.btnOta = Utils.castView(view, R.id.btn_ota, "field 'btnOta'", Button.class);
    btnOtaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOta(clicked);
      }
    });
    target.textViewOtaStatus = Utils.findRequiredViewAsType(source, R.id.tv_ota_status, "field 'textViewOtaStatus'", TextView.class);
    // No field is bound for this button. The view is kept here only so unbind can clear its
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_auto_ota, "method 'onAutoOta'");
    btnAutoOtaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAutoOta(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_count_reset, "method 'onCountReset'");
    btnCountResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCountReset(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    OtaActivity target = this.target;
    // Because target is nulled first, a repeated unbind fails here instead of clearing the
    // activity's fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewOtaFile = null;
    target.btnLoad = null;
    target.btnOta = null;
    target.textViewOtaStatus = null;

    btnLoadOtaFileView.setOnClickListener(null);
    btnLoadOtaFileView = null;
    btnOtaView.setOnClickListener(null);
    btnOtaView = null;
    btnAutoOtaView.setOnClickListener(null);
    btnAutoOtaView = null;
    btnCountResetView.setOnClickListener(null);
    btnCountResetView = null;
  }
}
