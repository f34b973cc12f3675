package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Raw bytes; the whole array is sent, and a received one takes the rest of the frame.
 */
public class ArrayEntity {

    @CommandPart(type = CommandPart.Type.ARRAY, length = 0)
    byte[] value;

    public ArrayEntity() {
    }

    public ArrayEntity(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
