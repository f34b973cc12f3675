/*
 * A CurrentLampBind that turns on automatic sending of field changes from construction onward.
 */
package com.telroto.lightcontrol.view;

public class CurrentLampAutoUpdateBind<T, V> extends CurrentLampBind<T, V> {
  public CurrentLampAutoUpdateBind(IValueBind<T, V> valueBind, LampFieldBinder<V, T> lampFieldBinder) {
    super(valueBind, lampFieldBinder);
    this.setAutoSendField(true);
  }
}
