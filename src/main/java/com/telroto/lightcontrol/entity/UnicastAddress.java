/*
 * Pairs a six-byte uuid at command offset 0 with a unicast address at offset 6.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;

public class UnicastAddress {
    @CommandPart(type = CommandPart.Type.ARRAY, length = 6)
    byte[] uuid = new byte[6];

    @AddressValueBind(AddressValueBind.BindType.UNICAST)
    @CommandPart(type = CommandPart.Type.ADDRESS, offset = 6)
    int src = 0;

    /**
     * Copies six bytes into the existing array; a shorter input makes System.arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setUuid(byte[] uuid) {
        System.arraycopy(uuid, 0, this.uuid, 0, 6);
    }

    public byte[] getUuid() {
        return uuid;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public int getSrc() {
        return src;
    }
}
