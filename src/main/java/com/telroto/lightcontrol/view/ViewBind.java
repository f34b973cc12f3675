package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.function.Consumer;

/**
 * Holds a view and forwards each accepted value, together with that view, to the single change
 * listener that is currently set; with no listener the values are dropped.
 */
public abstract class ViewBind<T, V> implements IValueBind<T, V>, Consumer<V> {
    final T view;
    IValueChangeListener<T, V> listener;

    protected ViewBind(T view) {
        this.view = view;
    }

    @Override
    public void accept(V value) {
        if (listener != null)
            listener.valueChanged(view, value);
    }

    @Override
    public void setValueChangeListener(IValueChangeListener<T, V> listener) {
        this.listener = listener;
    }
}
