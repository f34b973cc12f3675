/*
 * Reads and writes an object's field by name, by default passing straight through LampManager;
 * implementations convert values or bind annotation data in attachField.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

import java.lang.reflect.Field;

public interface ValueSetter<Value> {
    default void setValue(Object object, String fieldName, Value value) {
        LampManager.setFieldValue(object, fieldName, value);
    }

    default Value getValue(Object object, String fieldName) {
        // An unchecked cast, so a field type that differs from Value only fails where the result
        // is used.
        return (Value)LampManager.getFieldValue(object, fieldName);
    }

    default void attachField(Field field) {}
}
