/*
 * Adapts a view holding an integer: values are pushed in tagged with their origin, and a listener
 * receives changes.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.function.Consumer;

public interface IIntView<T> {
    T getView();
    void setInt(int power, LampManager.ILampFieldChangedListener.From from);
    void attachIntListener(Consumer<Integer> intChangedListener);
    int getInt();
}
