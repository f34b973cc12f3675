/*
 * Wraps one enum value marked as an enum part. The no-argument constructor leaves it null, which
 * lets DeviceCommand's class-based constructor create it.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class EnumEntity {
    public EnumEntity(Enum value) {
        this.value = value;
    }

    @CommandPart( type = CommandPart.Type.ENUM)
    Enum value;

    public EnumEntity(){

    }


    public Enum getValue() {
        return value;
    }

    public void setValue(Enum value) {
        this.value = value;
    }
}
