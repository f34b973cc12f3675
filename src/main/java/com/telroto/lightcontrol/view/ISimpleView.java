/*
 * Generic adapter for a view holding one value of type V, which is set together with its origin
 * and observed through a consumer.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.function.Consumer;

public interface ISimpleView <T, V> {
    T getView();
    void setValue(V value, LampManager.ILampFieldChangedListener.From from);
    void attachValueListener(Consumer<V> intChangedListener);
    V getValue();
}
