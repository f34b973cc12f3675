/*
 * Looks up the row's name text and its read and write status images in an inflated row view and
 * stores them in the holder's fields; unbind() later sets those fields back to null.
 */
package com.telroto.lightcontrol.toolbox.replaceLamp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

public class CommandAdapter$CommandViewHolder_ViewBinding implements Unbinder {
  private CommandAdapter.CommandViewHolder target;

  @UiThread
  public CommandAdapter$CommandViewHolder_ViewBinding(CommandAdapter.CommandViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, if the id is absent or the view has
    // another type, so the row layout must contain all three ids.
    target.commandName = Utils.findRequiredViewAsType(source, R.id.control_name, "field 'commandName'", TextView.class);
    target.readStatus = Utils.findRequiredViewAsType(source, R.id.load, "field 'readStatus'", ImageView.class);
    target.writeStatus = Utils.findRequiredViewAsType(source, R.id.save, "field 'writeStatus'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommandAdapter.CommandViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commandName = null;
    target.readStatus = null;
    target.writeStatus = null;
  }
}
