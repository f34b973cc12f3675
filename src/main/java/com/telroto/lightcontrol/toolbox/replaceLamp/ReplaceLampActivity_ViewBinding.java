/*
 * Stores in the activity's command list field the RecyclerView with id listview_command, searching
 * the window's decor view unless another root is given; unbind() clears the field, and a second
 * call throws.
 */
package com.telroto.lightcontrol.toolbox.replaceLamp;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class ReplaceLampActivity_ViewBinding implements Unbinder {
  private ReplaceLampActivity target;

  @UiThread
  public ReplaceLampActivity_ViewBinding(ReplaceLampActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReplaceLampActivity_ViewBinding(ReplaceLampActivity target, View source) {
    this.target = target;

    // Throws if the layout set before binding lacks this id or the view there is not a
    // RecyclerView.
    target.listViewCommands = Utils.findRequiredViewAsType(source, R.id.listview_command, "field 'listViewCommands'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReplaceLampActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listViewCommands = null;
  }
}
