package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Ints sent as 16-bit addresses, high byte first; the whole array is sent.
 */
public class AddressArrayEntity {

    @CommandPart(type = CommandPart.Type.ADDRESS_ARRAY, length = 0)
    int[] value;

    public AddressArrayEntity() {
    }

    public AddressArrayEntity(int[] value) {
        this.value = value;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }
}
