/*
 * Field-set processor whose setter is a ConstantIntValueSetter built from the mapper's param,
 * whatever field is passed in.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.view.ConstantIntValueSetter;
import com.telroto.lightcontrol.view.ValueSetter;

import java.lang.reflect.Field;

public class ConstantLampFieldSetCommandProcessor extends LampFieldSetCommandProcessor {
    public ConstantLampFieldSetCommandProcessor(Context context, Field field) {
        super(context, field);
    }

    @Override
    ValueSetter<String> getSetter(Field field) {
        return new ConstantIntValueSetter(commandMapper.param());
    }
}
