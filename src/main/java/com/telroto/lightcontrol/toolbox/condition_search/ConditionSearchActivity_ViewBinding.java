/*
 * Connects ConditionSearchActivity's annotated fields and its onClick handler to views found under
 * a root view, and undoes that in unbind. The constructor assigns tvTitle and radioAreaGroup. It
 * then gives the home and back buttons a DebouncingOnClickListener that forwards each click to
 * target.onClick. unbind clears those fields and listeners and may be called only once.
 */
package com.telroto.lightcontrol.toolbox.condition_search;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class ConditionSearchActivity_ViewBinding implements Unbinder {
  private ConditionSearchActivity target;

  private View viewBtnBackHome;

  private View viewTvBackToToolbox;

  @UiThread
  public ConditionSearchActivity_ViewBinding(ConditionSearchActivity target) {
    // With no root given, views are looked up under the activity window's decor view, so
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConditionSearchActivity_ViewBinding(final ConditionSearchActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.radioAreaGroup = Utils.findRequiredViewAsType(source, R.id.radio_area_group, "field 'radioAreaGroup'", ToggleButton.class);
    view = Utils.findRequiredView(source, R.id.btn_back_home, "method 'onClick'");
    viewBtnBackHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_back_to_toolbox, "method 'onClick'");
    viewTvBackToToolbox = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConditionSearchActivity target = this.target;
    // target is cleared on the first unbind, so a second call finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.radioAreaGroup = null;

    // Removing the listeners drops the activity reference that each anonymous listener holds as
    // target.
    viewBtnBackHome.setOnClickListener(null);
    viewBtnBackHome = null;
    viewTvBackToToolbox.setOnClickListener(null);
    viewTvBackToToolbox = null;
  }
}
