/*
 * Pairs a view binding with a LampFieldBinder, so callers can turn automatic sending on or off and
 * send the bound lamp field on demand through LampManager.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

public class LampBind<View, Value> extends ObjectBind<View, Value, Lamp> {
    @Override
    public LampFieldBinder<Value, View> getBinder() {
        // The cast holds because the constructor only accepts a LampFieldBinder.
        return (LampFieldBinder<Value, View>) binder;
    }
    public LampBind(IValueBind<View, Value> viewBind, LampFieldBinder<Value, View> binder) {
        super(viewBind, binder);
    }
    public LampBind<View, Value> setAutoSendField(boolean autoSendField) {
        getBinder().setAutoSendField(autoSendField);
        return this;
    }
    public void sendField() {
        LampManager.sendLampField(binder.object, binder.fieldName);
    }
}
