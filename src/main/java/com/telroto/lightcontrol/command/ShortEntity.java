package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * A single int sent as two bytes, low byte first.
 */
public class ShortEntity implements IIntValue {

    @CommandPart(type = CommandPart.Type.SHORT)
    int value;

    public ShortEntity() {
    }

    public ShortEntity(int value) {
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
