/*
 * Answers a command by asking LampManager to query the mapped field on the target lamp; the
 * parameter string is ignored.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

import java.lang.reflect.Field;

public class LampFieldQueryCommandProcessor extends LampFieldCommandProcessor {
    public LampFieldQueryCommandProcessor(Context context, Field field) {
        super(context, field);
    }

    @Override
    void processLampCommand(Lamp lamp, String params) {
        LampManager.queryLampField(lamp, fieldName);
    }
}
