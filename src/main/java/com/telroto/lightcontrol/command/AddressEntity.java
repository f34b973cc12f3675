package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * A single int sent as a 16-bit address, high byte first.
 */
public class AddressEntity implements IIntValue {

    @CommandPart(type = CommandPart.Type.ADDRESS)
    int value;

    public AddressEntity() {
    }

    public AddressEntity(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }
}
