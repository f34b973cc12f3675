package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * A device command with no registered decoder: the payload after the 4-byte header is kept raw.
 */
public class GeneralDeviceCommand extends Command implements IGetEntity<byte[]> {

    @CommandPart(offset = 4, type = CommandPart.Type.ARRAY, length = 0)
    byte[] entity;

    public GeneralDeviceCommand(int command) {
        super(command);
    }

    @Override
    public byte[] getEntity() {
        return entity;
    }

    public void setEntity(byte[] entity) {
        this.entity = entity;
    }
}
