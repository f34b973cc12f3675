/*
 * Binds tvName and wires the two buttons to onSetTag and onSetAllTag through ButterKnife's
 * DebouncingOnClickListener, which drops a click that arrives before the previous one has been
 * handled. Button references are kept so unbind can remove the listeners, and the one-argument
 * constructor searches the window's decor view.
 */
package com.telroto.lightcontrol.toolbox.setTag;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

/**
 * Provides unbinding capabilities for {@link SetTagActivity}.
 */
public class SetTagActivity_ViewBinding implements Unbinder {
  private SetTagActivity target;

  /**
   * Kept only so that unbind can detach the click listeners.
   */
  private View btnSetTag;
  private View btnSetAll;

  public SetTagActivity_ViewBinding(SetTagActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SetTagActivity_ViewBinding(final SetTagActivity target, View source) {
    this.target = target;

    View view;
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_tag, "field 'tvName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_set_tag, "method 'onSetTag'");
    btnSetTag = view;
    // Debouncing keeps a quick double tap from running onSetTag twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSetTag(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_set_all, "method 'onSetAllTag'");
    btnSetAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSetAllTag(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    SetTagActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;

    // The anonymous listeners hold the activity, so clearing them stops clicks from reaching it
    // after unbind.
    btnSetTag.setOnClickListener(null);
    btnSetTag = null;
    btnSetAll.setOnClickListener(null);
    btnSetAll = null;
  }
}
