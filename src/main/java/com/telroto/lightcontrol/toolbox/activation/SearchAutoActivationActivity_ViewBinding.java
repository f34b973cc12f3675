/*
 * Wires the activity's view fields and click handlers by looking up required views under a source
 * view. Five fields get typed views; five buttons forward to onClick and two to onSort, each
 * through a DebouncingOnClickListener. Each clickable view is kept in a field so unbind can detach
 * its listener, and unbind also nulls the activity's fields and throws if it is called a second
 * time.
 */
package com.telroto.lightcontrol.toolbox.activation;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class SearchAutoActivationActivity_ViewBinding implements Unbinder {
  private SearchAutoActivationActivity target;

  /**
   * These fields hold the clickable views only so that unbind can remove their listeners later.
   */
  private View view7f090078;

  private View view7f0902b0;

  private View view7f090082;

  private View view7f0900b2;

  private View view7f0900b0;

  private View view7f0900c8;

  private View view7f0900c7;

  @UiThread
  public SearchAutoActivationActivity_ViewBinding(SearchAutoActivationActivity target) {
    // Uses the window's decor view as the source, so every lookup searches the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchAutoActivationActivity_ViewBinding(final SearchAutoActivationActivity target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error naming the field when the id is missing from source
    // or the view has another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSelectLightDesc = Utils.findRequiredViewAsType(source, R.id.tv_select_light_desc, "field 'tvSelectLightDesc'", TextView.class);
    target.recyclerViewLightList = Utils.findRequiredViewAsType(source, R.id.recyclerview_light_list, "field 'recyclerViewLightList'", RecyclerView.class);
    target.radioAreaGroup = Utils.findRequiredViewAsType(source, R.id.radio_area_group, "field 'radioAreaGroup'", ToggleButton.class);
    target.checkBoxRefresh = Utils.findRequiredViewAsType(source, R.id.btn_toggle_refresh, "field 'checkBoxRefresh'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_back_home, "method 'onClick'");
    view7f090078 = view;
    // The debouncing listener drops a repeat click that comes in while an earlier one is still
    // being handled, then hands the view to onClick, which switches on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_back_to_toolbox, "method 'onClick'");
    view7f0902b0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_sensor, "method 'onClick'");
    view7f090082 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_reset_to_zero, "method 'onClick'");
    view7f0900b2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_reset_all_to_zero, "method 'onClick'");
    view7f0900b0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The two sort buttons go to onSort instead of onClick, matching its separate @OnClick id
    // list.
    view = Utils.findRequiredView(source, R.id.btn_sort_by_time, "method 'onSort'");
    view7f0900c8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSort(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sort_by_count, "method 'onSort'");
    view7f0900c7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSort(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchAutoActivationActivity target = this.target;
    // target is cleared right after this check, so a second unbind call reaches the throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvSelectLightDesc = null;
    target.recyclerViewLightList = null;
    target.radioAreaGroup = null;
    target.checkBoxRefresh = null;

    // Removing each listener drops the reference back to the activity that the anonymous listener
    // holds.
    view7f090078.setOnClickListener(null);
    view7f090078 = null;
    view7f0902b0.setOnClickListener(null);
    view7f0902b0 = null;
    view7f090082.setOnClickListener(null);
    view7f090082 = null;
    view7f0900b2.setOnClickListener(null);
    view7f0900b2 = null;
    view7f0900b0.setOnClickListener(null);
    view7f0900b0 = null;
    view7f0900c8.setOnClickListener(null);
    view7f0900c8 = null;
    view7f0900c7.setOnClickListener(null);
    view7f0900c7 = null;
  }
}
