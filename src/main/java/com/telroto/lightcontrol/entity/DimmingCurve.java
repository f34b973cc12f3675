/*
 * Holds the dimming curve choice as a single command part at offset 0, published as dimming_curve
 * under lamp id 8.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;

@Data
public class DimmingCurve {

    /**
     * Dimming Curve Selection 调光曲线
     * Dimming curve selection
     */

    @LampDPID(8)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @PublishType(name = "dimming_curve")
    @ValueArray(valueArray = {"Linear", "SquareRoot"}, valueArrayIdName = "dimmingCurves")
    @CommandPart
    int dimmingCurve;
}
