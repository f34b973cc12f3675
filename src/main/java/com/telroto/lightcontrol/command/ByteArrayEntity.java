package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Ints sent as one byte each; the whole array is sent.
 */
public class ByteArrayEntity {

    @CommandPart(type = CommandPart.Type.BYTE_ARRAY, length = 0)
    int[] value;

    public ByteArrayEntity() {
    }

    public ByteArrayEntity(int[] value) {
        this.value = value;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }
}
