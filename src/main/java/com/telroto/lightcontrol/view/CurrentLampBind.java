package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

/**
 * Follows the current lamp: each switch reloads this bind from the new lamp. The listener is
 * registered on construction and removed by detach.
 */
public class CurrentLampBind<T, V> extends LampBind<T, V> {
  LampManager.ICurrentLampListener currentLampListener;

  public CurrentLampBind(IValueBind<T, V> valueBind, LampFieldBinder<V, T> lampFieldBinder) {
    super(valueBind, lampFieldBinder);
    currentLampListener = (newLamp, oldLamp) -> {
      accept(newLamp);
    };
    LampManager.addCurrentLampListener(currentLampListener);
  }

  /**
   * Stops following the current lamp and unbinds the lamp, for when the views go.
   */
  public void detach() {
    LampManager.removeCurrentLampListener(currentLampListener);
    accept(null);
  }
}
