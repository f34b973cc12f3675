/*
 * Applies a set command whose parameters are JSON. It decodes the parameters with Gson into the
 * declared type of the lamp field named by the CommandMapper, then passes the value to LampManager
 * to store on the lamp.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

import java.lang.reflect.Field;

public class JsonObjectLampFieldSetCommandProcessor extends LampCommandProcessor {
    final String fieldName;
    final Context context;

    public JsonObjectLampFieldSetCommandProcessor(Context context, Field field) {
        super(field);
        fieldName = commandMapper.fieldName();
        this.context = context;
    }

    @Override
    void processLampCommand(Lamp lamp, Command command) {
        Field field = LampManager.getLampField(fieldName);
        // A field name that LampManager does not know makes the command a no-op.
        if(field != null) {
            Object obj = assignFieldValue(field.getType(), command.getParams());
            LampManager.setLampFieldFromNetwork(lamp, fieldName, obj);
        }
    }

    private Object assignFieldValue(Class<?> type, JsonElement params) {
        Gson g = new Gson();
        return g.fromJson(params, type);
    }
}
