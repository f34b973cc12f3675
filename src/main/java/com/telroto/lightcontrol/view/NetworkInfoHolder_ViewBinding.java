/*
 * Butter Knife binding for NetworkInfoHolder: the constructor finds the debug_mode view in the
 * given root and stores it in btnDebugMode, and unbind clears that field; a second unbind throws
 * IllegalStateException.
 */
package com.telroto.lightcontrol.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DrawableVerticalToggleButton;

public class NetworkInfoHolder_ViewBinding implements Unbinder {
  private NetworkInfoHolder target;

  public NetworkInfoHolder_ViewBinding(NetworkInfoHolder target, View source) {
    this.target = target;

    target.btnDebugMode = Utils.findRequiredViewAsType(source, R.id.debug_mode, "field 'btnDebugMode'", DrawableVerticalToggleButton.class);
  }

  @Override
  public void unbind() {
    NetworkInfoHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnDebugMode = null;
  }
}
