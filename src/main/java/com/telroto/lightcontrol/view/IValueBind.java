/*
 * Two-way link between a view and a value: updateValue pushes values in with their origin, a
 * listener hears view changes, and getValueFrom defaults to USER.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

public interface IValueBind<T, V> {
    void updateValue(V value, LampManager.ILampFieldChangedListener.From from);
    void setValueChangeListener(IValueChangeListener<T, V> handler);
    interface IValueChangeListener<T, V> {
        void valueChanged(T object, V value);
    }
    default LampManager.ILampFieldChangedListener.From getValueFrom() {
        return LampManager.ILampFieldChangedListener.From.USER;
    }
}
