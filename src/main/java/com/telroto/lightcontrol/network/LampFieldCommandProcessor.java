/*
 * Narrows lamp commands to their raw parameter string for subclasses, and keeps the mapped field
 * name and the Android context they use to read or write that field.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.entity.Lamp;

import java.lang.reflect.Field;

public abstract class LampFieldCommandProcessor  extends LampCommandProcessor {
    final String fieldName;
    final Context context;

    public LampFieldCommandProcessor(Context context, Field field) {
        super(field);
        fieldName = commandMapper.fieldName();
        this.context = context;
    }

    @Override
    void processLampCommand(Lamp lamp, Command command) {
        String params = command.getParamsString();
        processLampCommand(lamp, params);
    }

    abstract void processLampCommand(Lamp lamp, String params);

}
