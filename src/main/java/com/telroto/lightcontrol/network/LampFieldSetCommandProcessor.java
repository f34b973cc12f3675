/*
 * Writes a command's parameter string into the mapped lamp field through a LampFieldBinder, using
 * the string setter the subclass picks, with auto-send turned on.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.view.LampFieldBinder;
import com.telroto.lightcontrol.view.ValueSetter;

import java.lang.reflect.Field;

public abstract class LampFieldSetCommandProcessor extends LampFieldCommandProcessor {
    final LampFieldBinder<String, LampFieldSetCommandProcessor> lampFieldBinder;

    public LampFieldSetCommandProcessor(Context context, Field field) {
        super(context, field);
        // getSetter runs inside this constructor, before any subclass constructor body, so it may
        // rely only on context, commandMapper and fieldName.
        lampFieldBinder = new LampFieldBinder<>(fieldName, getSetter(field));
        lampFieldBinder.setAutoSendField(true);
    }

    @Override
    void processLampCommand(Lamp lamp, String params) {
        lampFieldBinder.bind(lamp);
        lampFieldBinder.valueChanged(this, params);
    }

    abstract ValueSetter<String> getSetter(Field field);
}
