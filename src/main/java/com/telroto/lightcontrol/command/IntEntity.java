package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * A single int sent as four bytes, low byte first.
 */
public class IntEntity implements IIntValue {

    @CommandPart(type = CommandPart.Type.INT)
    int value;

    public IntEntity() {
    }

    public IntEntity(int value) {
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
