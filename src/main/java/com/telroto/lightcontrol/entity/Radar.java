/*
 * Holds a radar sensor's settings: an on/off switch, a valid interval taken from 600, 1800 or 3600
 * (max 2 is the index of the last), and a sensitivity up to 12, at offsets 0, 1 and 2.
 * thresholdLevel has no CommandPart and carries only its LampDPID.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.ValueArray;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class Radar {
    /**
     * Index 0 maps to the label Off and index 1 to On in valueArray.
     */
    @CommandPart
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @Getter
    @ValueArray(valueArray = {"Off", "On"}, valueArrayIdName = "open_close")
    int radarSwitch;

    //Only for radarSwitch = ON
    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    @IntValueBind(max = 2, type = IntValueBind.BindType.INT_SET, values = {600, 1800, 3600})
    @Getter
    @ValueArray(valueArrayIdName = "radar_valid_interval")
    TimeInterval validInterval = new TimeInterval(600);

    //Only for radarSwitch = ON
    @CommandPart(offset = 2)
    @IntValueBind(max = 12, type = IntValueBind.BindType.INT_SET)
    @Getter @Setter
    int radarSensitivity = 0;

    //Address = 19
    @IntValueBind(max = 12, type = IntValueBind.BindType.INT_SET)
    @LampDPID(0x13)
    @Getter @Setter
    int thresholdLevel = 0;

}
