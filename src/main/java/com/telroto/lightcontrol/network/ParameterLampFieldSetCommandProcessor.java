/*
 * Chooses the string setter for a set command from the CommandMapper's parameter type. Discrete,
 * Percent and Integer share an int setter, Bytes, Interval and Object get their own, and the four
 * address types share one address setter.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.view.StringAddressValueSetter;
import com.telroto.lightcontrol.view.StringBytesValueSetter;
import com.telroto.lightcontrol.view.StringIntervalValueSetter;
import com.telroto.lightcontrol.view.StringObjectValueSetter;
import com.telroto.lightcontrol.view.StringToIntValueSetter;
import com.telroto.lightcontrol.view.ValueSetter;

import java.lang.reflect.Field;

public class ParameterLampFieldSetCommandProcessor extends LampFieldSetCommandProcessor {
    public ParameterLampFieldSetCommandProcessor(Context context, Field field) {
        super(context, field);
    }

    @Override
    ValueSetter<String> getSetter(Field field) {
        switch (commandMapper.type()) {
            case Discrete:
            case Percent:
            case Integer:
                return new StringToIntValueSetter(context);
            case Bytes:
                return new StringBytesValueSetter();
            case Interval:
                return new StringIntervalValueSetter(context);
            case Object:
                 return new StringObjectValueSetter(context, field.getType());
            case NodeAddress:
            case GroupAddress:
            case NetworkAddress:
            case TagAddress:
                return new StringAddressValueSetter();
            // Other types, such as None or Constant, throw here; since getSetter runs during
            // construction, building a processor for such a field fails at once.
            default:
                throw new IllegalStateException("Unexpected value: " + commandMapper.type());
        }
    }
}
