/*
 * Describes dimming transition times as four command parts at offsets 0 to 3: brightness rise and
 * fall, then color-temperature rise and fall, with lamp ids 0x21 to 0x24 in the same order. Each
 * time is published as an integer with an s suffix and limited by an INT_SET with max = 9 and the
 * shared max_nine_seconds value array. A mix-ratio report object sits under id 0x0A with opcode
 * 93, the same opcode the ambient sensor report uses.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Getter;
import lombok.Setter;

/**
 * Defaults give rise times of 1 and fall times of 3 for both brightness and color temperature;
 * Lombok generates the getters and setters.
 */
@Getter
@Setter
public class Dimming {

    /**
     * Dimming Transition Time 变速时间
     * Dimming transition time
     */

    /**
     * Bright rise time
     * 上升时间
     */
    @LampDPID(0x21)
    @PublishType(name = "bright_risetime", type = PublishType.Type.INT, suffix = "s")
    @ValueArray(valueArrayIdName = "max_nine_seconds")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9)
    @CommandPart
    int brtRT = 1;

    /**
     * Bright fall time
     * 下降时间
     */
    @LampDPID(0x22)
    @PublishType(name = "bright_falltime", type = PublishType.Type.INT, suffix = "s")
    @ValueArray(valueArrayIdName = "max_nine_seconds")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9)
    @CommandPart(offset = 1)
    int brtFT = 3;

    /**
     * CCT rise time
     * 上升时间
     */
    @LampDPID(0x23)
    @PublishType(name = "cct_risetime", type = PublishType.Type.INT, suffix = "s")
    @ValueArray(valueArrayIdName = "max_nine_seconds")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9)
    @CommandPart(offset = 2)
    int cctRT = 1;

    /**
     * CCT fall time
     * 下降时间
     */
    @LampDPID(0x24)
    @PublishType(name = "cct_falltime", type = PublishType.Type.INT, suffix = "s")
    @ValueArray(valueArrayIdName = "max_nine_seconds")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9)
    @CommandPart(offset = 3)
    int cctFT = 3;

    /**
     * 混光比例画面
     * Mix ratio report
     */
    @LampDPID(0x0A)
    @LampOpCode(93)
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 16777215)
    Report report = new Report();
}
