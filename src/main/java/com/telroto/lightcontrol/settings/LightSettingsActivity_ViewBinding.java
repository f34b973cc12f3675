/*
 * Connects LightSettingsActivity to its layout. The constructor looks up five required views into
 * the activity fields and wires the copy, paste-and-save and paste buttons to onCopy,
 * onPasteAndSave and onPaste. It keeps those three button views so that unbind can clear their
 * listeners and drop every reference, after which the activity fields are null.
 */
package com.telroto.lightcontrol.settings;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.R;

public class LightSettingsActivity_ViewBinding implements Unbinder {
  private LightSettingsActivity target;

  private View btnCopyView;

  private View btnPasteAndSaveView;

  private View btnPasteView;

  /**
   * Uses the window decor view as the root, so the activity's content view must already be set.
   */
  public LightSettingsActivity_ViewBinding(LightSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LightSettingsActivity_ViewBinding(final LightSettingsActivity target, View source) {
    this.target = target;

    View view;
    // A missing view, or one of the wrong type, throws, and the quoted description names the field
    // in the error.
    target.tabLayoutMode = Utils.findRequiredViewAsType(source, R.id.tl_tab, "field 'tabLayoutMode'", TabLayout.class);
    target.btnStore = Utils.findRequiredViewAsType(source, R.id.btn_store, "field 'btnStore'", Button.class);
    target.btnLoad = Utils.findRequiredViewAsType(source, R.id.btn_load_settings, "field 'btnLoad'", Button.class);
    target.btnApply = Utils.findRequiredViewAsType(source, R.id.btn_apply_to_current_mode, "field 'btnApply'", Button.class);
    target.layoutScene = Utils.findRequiredViewAsType(source, R.id.scene_panel, "field 'layoutScene'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_copy, "method 'onCopy'");
    btnCopyView = view;
    // The debouncing base class drops clicks that arrive in quick succession, so a fast double tap
    // runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCopy(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_paste_and_save, "method 'onPasteAndSave'");
    btnPasteAndSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPasteAndSave(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_paste, "method 'onPaste'");
    btnPasteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPaste(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LightSettingsActivity target = this.target;
    // Because target is nulled right after this check, any second unbind throws here instead of
    // clearing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayoutMode = null;
    target.btnStore = null;
    target.btnLoad = null;
    target.btnApply = null;
    target.layoutScene = null;

    btnCopyView.setOnClickListener(null);
    btnCopyView = null;
    btnPasteAndSaveView.setOnClickListener(null);
    btnPasteAndSaveView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
  }
}
