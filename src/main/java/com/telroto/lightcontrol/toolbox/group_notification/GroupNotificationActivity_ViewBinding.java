/*
 * Wires GroupNotificationActivity's bound fields and onClick handler to views under a root view
 * and reverses that in unbind. The constructor assigns tvTitle and both area-group toggles. It
 * then attaches a DebouncingOnClickListener to the home and back buttons that forwards each click
 * to target.onClick. unbind nulls those three fields, removes both listeners and throws on a
 * second call.
 */
package com.telroto.lightcontrol.toolbox.group_notification;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class GroupNotificationActivity_ViewBinding implements Unbinder {
  private GroupNotificationActivity target;

  private View viewBtnBackHome;

  private View viewTvBackToToolbox;

  @UiThread
  public GroupNotificationActivity_ViewBinding(GroupNotificationActivity target) {
    // Views are looked up under the window's decor view, which holds the content only after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupNotificationActivity_ViewBinding(final GroupNotificationActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.radioAreaGroup = Utils.findRequiredViewAsType(source, R.id.radio_area_group, "field 'radioAreaGroup'", ToggleButton.class);
    target.radioAreaGroupNotification = Utils.findRequiredViewAsType(source, R.id.radio_area_group_notification, "field 'radioAreaGroupNotification'", ToggleButton.class);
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
    GroupNotificationActivity target = this.target;
    // target is cleared on the first unbind, so a repeat call throws instead of touching the
    // activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.radioAreaGroup = null;
    target.radioAreaGroupNotification = null;

    // Clearing the listeners releases the activity, which each anonymous listener captures as
    // target.
    viewBtnBackHome.setOnClickListener(null);
    viewBtnBackHome = null;
    viewTvBackToToolbox.setOnClickListener(null);
    viewTvBackToToolbox = null;
  }
}
