/*
 * Binds one named Lamp field to a view and keeps both in step through LampManager field-change
 * notifications. bind registers the listener when the first lamp arrives and removes it on unbind.
 * The listener refreshes the view unless the change came from the view's own origin. valueChanged
 * reports a view edit with an origin and, when autoSendField is on and a command exists for the
 * field, sends the field to the lamp.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

public class LampFieldBinder<Value, View> extends FieldBinder<Lamp, Value, View> {
    /**
     * Ignores other lamps and changes whose origin matches the view's own, so a user edit is not
     * echoed back into the view that made it.
     */
    LampManager.ILampFieldChangedListener fieldChangedListener = (lamp, fieldName, from) -> {
        if(lamp == this.object && this.viewBind != null) {
            if (from != viewBind.getValueFrom()) {
                viewBind.updateValue(getValue(), from);
            }
        }
    };
    boolean autoSendField = false;
    public LampFieldBinder(Lamp lamp, String fieldName) {
        super(lamp, fieldName);
    }
    public LampFieldBinder(Lamp lamp, String fieldName, ValueSetter<Value> setter) {
        super(lamp, fieldName, setter);
    }
    public LampFieldBinder(String fieldName) {
        super(Lamp.class, fieldName);
    }
    public LampFieldBinder(String fieldName, ValueSetter<Value> setter) {
        super(Lamp.class, fieldName, setter);
    }
    public LampFieldBinder<Value, View> setAutoSendField(boolean autoSendField) {
        this.autoSendField = autoSendField;
        return this;
    }

    @Override
    public void bind(Lamp lamp) {
        Lamp last = object;
        super.bind(lamp);
        // Registers only when going from no lamp to a lamp, so switching lamps does not add a
        // second listener.
        if(last == null && lamp != null) {
            LampManager.addLampFieldChangedListener(fieldName, fieldChangedListener);
        }
        else if(lamp == null) {
            LampManager.removeLampFieldChangedListener(fieldName, fieldChangedListener);
        }
    }


    @Override
    public void valueChanged(View view, Value value) {
        super.valueChanged(view, value);
        if(object != null) {
            LampManager.ILampFieldChangedListener.From from;
            if(viewBind != null) {
                from = viewBind.getValueFrom();
            }
            else {
                // Without a view binding, the origin comes from the view: a source that declares
                // it, USER for any Android View, and NET for anything else.
                if(view instanceof LampManager.IValueSource) {
                    from = ((LampManager.IValueSource) view).getSource();
                }
                else if(view instanceof android.view.View) {
                    from = LampManager.ILampFieldChangedListener.From.USER;
                }
                else {
                    from = LampManager.ILampFieldChangedListener.From.NET;
                }
            }
            LampManager.notifyLampFieldChanged(object, fieldName, from);
            if(autoSendField) {
                if (LampManager.hasFieldCommand(fieldName)) {
                    LampManager.sendLampField(object, fieldName);
                }
            }
        }
    }
}
