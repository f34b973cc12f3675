/*
 * Wires an ActionHeaderHolder to the views under a root view with Butterknife. The constructor
 * looks up each required view by resource id, stores it in the holder's field with the expected
 * type, and attaches debounced click listeners that forward to the holder's handler methods.
 * unbind reverses this by clearing the holder's fields and detaching the listeners, and it may run
 * only once per binding.
 */
package com.telroto.lightcontrol.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class ActionHeaderHolder_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the binding as cleared.
   */
  private ActionHeaderHolder target;

  /**
   * The clickable views are kept here, apart from the holder's fields, so unbind can still reach
   * them after clearing those fields; two of them have no field on the holder at all.
   */
  private View scanButtonView;
  private View stopScanButtonView;
  private View lightListButtonView;
  private View stopSearchView;
  private View reopenView;

  public ActionHeaderHolder_ViewBinding(final ActionHeaderHolder target, View source) {
    this.target = target;

    View view;
    // Each lookup throws with the quoted description if source lacks the id or the view has
    // another type, so the layout must contain every one of these ids.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvLampCount = Utils.findRequiredViewAsType(source, R.id.tv_lamp_count, "field 'tvLampCount'", TextView.class);
    target.etDetailInput = Utils.findRequiredViewAsType(source, R.id.et_detail_input, "field 'etDetailInput'", EditText.class);
    // Lookup and cast are split because the same view is both stored in a field and given a click
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_search_light, "field 'btnScan' and method 'onBroadcast'");
    target.btnScan = Utils.castView(view, R.id.btn_search_light, "field 'btnScan'", Button.class);
    scanButtonView = view;
    // Debounced, so a repeat click that arrives while one is still being handled is dropped.
    // onBroadcast is shared by three buttons and receives the clicked view as its only way to tell
    // them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBroadcast(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_reset, "field 'btnStopScan' and method 'onBroadcast'");
    target.btnStopScan = Utils.castView(view, R.id.btn_reset, "field 'btnStopScan'", Button.class);
    stopScanButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBroadcast(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_light_list, "field 'btnLightList' and method 'onShowHideLightList'");
    target.btnLightList = Utils.castView(view, R.id.btn_light_list, "field 'btnLightList'", Button.class);
    lightListButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowHideLightList(p0);
      }
    });
    target.progressScan = Utils.findRequiredViewAsType(source, R.id.progress_bar_search_light, "field 'progressScan'", ProgressBar.class);
    target.layoutLightList = Utils.findRequiredViewAsType(source, R.id.layout_light_list, "field 'layoutLightList'", LinearLayout.class);
    target.recyclerViewLightList = Utils.findRequiredViewAsType(source, R.id.recyclerview_light_list, "field 'recyclerViewLightList'", RecyclerView.class);
    target.recyclerViewLightOrderedList = Utils.findRequiredViewAsType(source, R.id.recyclerview_light_ordered, "field 'recyclerViewLightOrderedList'", RecyclerView.class);
    target.radioControlOne = Utils.findRequiredViewAsType(source, R.id.control_one, "field 'radioControlOne'", RadioButton.class);
    target.radioControlGroup = Utils.findRequiredViewAsType(source, R.id.control_group, "field 'radioControlGroup'", RadioButton.class);
    target.radioControlAll = Utils.findRequiredViewAsType(source, R.id.control_all, "field 'radioControlAll'", RadioButton.class);
    // Stop-search and reopen are bound for clicks only; the holder keeps no field for them.
    view = Utils.findRequiredView(source, R.id.btn_stop_search, "method 'onBroadcast'");
    stopSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBroadcast(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_reopen, "method 'onReopen'");
    reopenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReopen(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ActionHeaderHolder target = this.target;
    // A second unbind throws rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvLampCount = null;
    target.etDetailInput = null;
    target.btnScan = null;
    target.btnStopScan = null;
    target.btnLightList = null;
    target.progressScan = null;
    target.layoutLightList = null;
    target.recyclerViewLightList = null;
    target.recyclerViewLightOrderedList = null;
    target.radioControlOne = null;
    target.radioControlGroup = null;
    target.radioControlAll = null;

    // Removing the listeners drops their references to the holder, so these views no longer keep
    // it reachable.
    scanButtonView.setOnClickListener(null);
    scanButtonView = null;
    stopScanButtonView.setOnClickListener(null);
    stopScanButtonView = null;
    lightListButtonView.setOnClickListener(null);
    lightListButtonView = null;
    stopSearchView.setOnClickListener(null);
    stopSearchView = null;
    reopenView.setOnClickListener(null);
    reopenView = null;
  }
}
