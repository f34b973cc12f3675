/*
 * Models a frame header of two fixed marker bytes, magic2 at offset 1, the command code at offset
 * 2 and a length at offset 3, with the command defaulting to the lamp code. The marker setters
 * only validate: they throw an Error for any other value and never change the stored constants, so
 * decoding through setters rejects frames with wrong markers.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class CommandHeader {

    static final int DEFAULT_LAMP_COMMAND = 0x10;
    static final int MAGIC1 = 71;
    static final int MAGIC2 = 83;
    @CommandPart(offset = 3)
    int length;
    @CommandPart
    int magic1 = MAGIC1;
    @CommandPart(offset = 1)
    int magic2 = MAGIC2;
    @CommandPart(offset = 2)
    int command = DEFAULT_LAMP_COMMAND;

    public static boolean check(byte[] buffer) {

        // Needs at least two bytes. Both constants are below 128, so comparing them with signed
        // bytes works directly.
        return buffer[0] == MAGIC1 && buffer[1] == MAGIC2;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMagic1() {
        return magic1;
    }

    public int getMagic2() {
        return magic2;
    }

    public void setMagic1(int magic1) {
        if (magic1 != MAGIC1)   throw new Error("Invalid magic byte 1");
    }

    public void setMagic2(int magic2) {
        if (magic2 != MAGIC2)   throw new Error("Invalid magic byte 2");
    }
}
