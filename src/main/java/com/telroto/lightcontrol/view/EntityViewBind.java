/*
 * Joins a view binder and a field binder: the FieldBinder becomes the view's change listener, so
 * edits flow into the field, and bind or notifyValueChange push the field's value back to the view
 * as a USER change.
 */
package com.telroto.lightcontrol.view;

import android.view.View;

import com.telroto.lightcontrol.LampManager;

public class EntityViewBind<T extends View, V, O> {
    final IValueBind<T, V> viewBinder;
    final FieldBinder<O, V, T> binder;

    public EntityViewBind(IValueBind<T, V> viewBinder, FieldBinder<O, V, T> binder) {
        this.viewBinder = viewBinder;
        this.binder = binder;
        viewBinder.setValueChangeListener(binder);
    }

    public void bind(O object) {
        // Pushes the value even when the same object is bound again, so the view is always
        // refreshed.
        binder.bind(object);
        notifyValueChange();
    }

    public void notifyValueChange() {
        viewBinder.updateValue(binder.getValue(), LampManager.ILampFieldChangedListener.From.USER);
    }
}
