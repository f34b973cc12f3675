/*
 * Carries a raw byte array as the whole command, marked as an array part of length 0, and reads
 * its opcode from the first byte.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class GeneralCommand implements ILampCommand ,IGetEntity<byte []> {

    @CommandPart(length = 0, type = CommandPart.Type.ARRAY)
    byte [] entity;

    public void setEntity(byte[] entity) {
        this.entity = entity;
    }

    @Override
    public byte[] getEntity() {
        return entity;
    }



    public GeneralCommand(byte [] entity){
        this.entity = entity;
    }
    public GeneralCommand(){
    }

    @Override
    public int getOpCode() {
        // The byte is sign-extended, so 0x90 gives -112, and entity must hold at least one byte.
        return entity[0];
    }
}
