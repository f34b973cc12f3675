/*
 * Binds the scene screen's views into SceneModeActivity fields and routes each button's clicks to
 * the activity's handler methods. The constructor finds every view by id and stores the ones that
 * get listeners so that unbind() can detach them later. unbind() then clears the activity's fields
 * and listeners, and may be called only once.
 */
package com.telroto.lightcontrol.scenemode;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.MultiLineRadioGroup;

/**
 * Connects SceneModeActivity's fields and click handlers to its layout views. unbind() undoes both.
 */
public class SceneModeActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); null afterwards marks the bindings as cleared.
   */
  private SceneModeActivity target;
  /**
   * One field per view that gets a click listener, kept only so unbind() can remove the listener
   * again.
   */
  private View btnAddLampBoxView;
  private View tvBackHomeView;
  private View btnClearView;
  private View btnImportView;
  private View btnSaveView;
  private View btnUseView;
  private View btnApplyView;
  private View btnApplySceneView;
  private View btnLoadView;
  private View btnStoreView;
  private View btnAddSceneView;

  /**
   * Uses the window's decor view as the root, so ids are searched across the whole activity
   * layout.
   */
  public SceneModeActivity_ViewBinding(SceneModeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredViewAsType throws when an id is missing or the view has the wrong class, and the
   * quoted field description appears in the message.
   */
  public SceneModeActivity_ViewBinding(final SceneModeActivity target, View source) {
    this.target = target;

    View view;
    target.layoutScene = Utils.findRequiredViewAsType(source, R.id.scene_panel, "field 'layoutScene'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
    target.scrollLampBox = Utils.findRequiredViewAsType(source, R.id.scroll_lamp_box, "field 'scrollLampBox'", HorizontalScrollView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.layoutLampBoxList = Utils.findRequiredViewAsType(source, R.id.layout_lamp_box_list, "field 'layoutLampBoxList'", LinearLayout.class);
    target.tvLampBox = Utils.findRequiredViewAsType(source, R.id.tv_lamp_box, "field 'tvLampBox'", TextView.class);
    target.tabLayoutScene = Utils.findRequiredViewAsType(source, R.id.tl_scene, "field 'tabLayoutScene'", TabLayout.class);
    // MultiLineRadioGroup is the app's own view class; the cast checks that the layout uses it
    // under radio_scene.
    target.radioScene = Utils.findRequiredViewAsType(source, R.id.radio_scene, "field 'radioScene'", MultiLineRadioGroup.class);
    // The single local variable view is reused for every button, and each one is copied into its
    // own field before the next lookup.
    view = Utils.findRequiredView(source, R.id.btn_add_lamp_box, "method 'onClick'");
    btnAddLampBoxView = view;
    // DebouncingOnClickListener drops clicks that follow too closely, so a quick double tap runs
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The listener captures the constructor parameter target, not this.target. It would keep
        // calling the activity after unbind() unless the listener is removed there.
        target.onClick(clicked);
      }
    });
    // Both the back-home text and the add-lamp-box button call onClick, so onClick must tell them
    // apart by the clicked view it receives.
    view = Utils.findRequiredView(source, R.id.tv_back_home, "method 'onClick'");
    tvBackHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Each remaining button has its own handler, and every handler receives the clicked view.
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClear'");
    btnClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClear(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_import, "method 'onImport'");
    btnImportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onImport(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onSave'");
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSave(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_use, "method 'onUse'");
    btnUseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUse(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply, "method 'onApply'");
    btnApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onApply(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply_scene, "method 'onApplyScene'");
    btnApplySceneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onApplyScene(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_load, "method 'onLoad'");
    btnLoadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoad(clicked);
      }
    });
    // btn_store is both a field and a click target; castView checks that it is a TextView before
    // the field is set.
    view = Utils.findRequiredView(source, R.id.btn_store, "field 'btnStore' and method 'onStore'");
    target.btnStore = Utils.castView(view, R.id.btn_store, "field 'btnStore'", TextView.class);
    btnStoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onStore(clicked);
      }
    });
    // The last binding; unbind() releases its listener and field like the others.
    view = Utils.findRequiredView(source, R.id.btn_add_scene, "method 'onAddScene'");
    btnAddSceneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddScene(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    SceneModeActivity target = this.target;
    // A second unbind() throws instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the bindings count as released even if one of the following steps throws.
    this.target = null;

    // The activity's view fields are set to null so that it no longer refers to the views after
    // unbinding.
    target.layoutScene = null;
    target.scrollView = null;
    target.scrollLampBox = null;
    target.tvTitle = null;
    target.layoutLampBoxList = null;
    target.tvLampBox = null;
    target.tabLayoutScene = null;
    // btnStore is cleared along with the other view fields, although its listener is removed
    // separately below.
    target.btnStore = null;
    target.radioScene = null;

    // Listeners are removed as well as the fields cleared, because each listener holds the
    // activity and would still route clicks to it.
    btnAddLampBoxView.setOnClickListener(null);
    btnAddLampBoxView = null;
    tvBackHomeView.setOnClickListener(null);
    tvBackHomeView = null;
    btnClearView.setOnClickListener(null);
    btnClearView = null;
    btnImportView.setOnClickListener(null);
    btnImportView = null;
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
    btnUseView.setOnClickListener(null);
    btnUseView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    btnApplySceneView.setOnClickListener(null);
    btnApplySceneView = null;
    btnLoadView.setOnClickListener(null);
    btnLoadView = null;
    btnStoreView.setOnClickListener(null);
    btnStoreView = null;
    btnAddSceneView.setOnClickListener(null);
    btnAddSceneView = null;
  }
}
