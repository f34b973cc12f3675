/*
 * Holds one int as a command part. The CommandPart annotation on its field is read by reflection
 * and sets its width on the wire. Through IIntValue, callers can get and set it like the other int
 * entities.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * A single int sent as one byte.
 */
public class ByteEntity implements IIntValue {

    /**
     * Left at the default offset 0, the byte starts at the beginning of this entity.
     */
    @CommandPart(type = CommandPart.Type.BYTE)
    int value;

    public ByteEntity() {
    }

    public ByteEntity(int value) {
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
