/*
 * Describes an IR controller command as annotated parts in offset order: the switch at 0, a length
 * value defaulting to 12 at 1, a company address part at 2 and a 12-entry keyVal array at 4. Only
 * controllerSwitch and keyVal carry LampDPID ids, and the switch's 0/1 value is listed with the
 * "Off"/"On" labels.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

public class IRController {

    @LampDPID(1)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @CommandPart
    @ValueArray(valueArray = {"Off", "On"}, valueArrayIdName = "open_close")
    @PublishType(name = "irc_status")
    int controllerSwitch;

    @CommandPart(offset = 1)
    int length = 12;

    @CommandPart(offset = 2, type = CommandPart.Type.ADDRESS)
    int company;

    @LampDPID(2)
    @CommandPart(offset = 4, length = 12, type = CommandPart.Type.ARRAY)
    byte[] keyVal = new byte[12];

    public int getControllerSwitch() {
        return controllerSwitch;
    }

    public void setControllerSwitch(int controllerSwitch) {
        this.controllerSwitch = controllerSwitch;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public byte[] getKeyVal() {
        return keyVal;
    }

    public void setKeyVal(byte[] keyVal) {
        // The array is stored as given, not copied; a 12-entry array matches both the default
        // length value and the part length of 12.
        this.keyVal = keyVal;
    }
}
