/*
 * Lamp field binder for integer fields, read and written through IntValueSetter.
 */
package com.telroto.lightcontrol.view;

public class LampIntFieldBinder<O> extends LampFieldBinder<Integer, O> {
    public LampIntFieldBinder(String fieldName) {
        super(fieldName, new IntValueSetter());
    }
}
