package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * One message buffer of a data transfer unit; its bytes take the rest of the frame.
 */
public class Message {

    @CommandPart(type = CommandPart.Type.ARRAY, length = 0)
    byte[] data;

    public Message() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
