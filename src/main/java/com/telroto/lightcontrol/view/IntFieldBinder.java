/*
 * Field binder for integer values that reads and writes through an IntValueSetter.
 */
package com.telroto.lightcontrol.view;

public class IntFieldBinder<T, O> extends FieldBinder<T, Integer, O> {
    public IntFieldBinder(Class<? extends T> c, String fieldName) {
        super(c, fieldName, new IntValueSetter());
    }
}
