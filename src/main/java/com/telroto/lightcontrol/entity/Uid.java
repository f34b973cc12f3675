package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class Uid {
    @CommandPart(type= CommandPart.Type.ARRAY,length = 6)
    byte[] uuid=new byte[6];

    /**
     * Gets uuid.
     *
     * @return the uuid
     */
    public byte[] getUuid() {
        return uuid;
    }

    /**
     * Sets uuid.
     *
     * @param uuid the uuid
     */
    public void setUuid(byte[] uuid) {
        // Copies the first 6 bytes into the existing array, so references from getUuid stay valid.
        // A null or shorter array throws.
        System.arraycopy(uuid,0,this.uuid,0,6);
    }
}
