/*
 * Lamp field binder for integer address fields, written through an AddressValueSetter.
 */
package com.telroto.lightcontrol.view;

public class LampAddressFieldBinder<O> extends LampFieldBinder<Integer, O> {
    public LampAddressFieldBinder(String fieldName) {
        super(fieldName, new AddressValueSetter());
    }
}
