/*
 * Holds power-management settings: a frequency at offset 0, an output mode at offset 2, a reserved
 * slot at offset 3, and a report schedule sent with opcode 0x5d.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PowerManagement {
    /**
     * The 0xFFFF bound matches the SHORT type, which fills the two positions before mode at offset
     * 2.
     */
    @CommandPart(type = CommandPart.Type.SHORT)
    @IntValueBind(max = 0xFF_FF, type = IntValueBind.BindType.INT_RANGE)
    @LampDPID(1)
    @Getter
    int frequency;

    /**
     * Each constant carries a code separate from its ordinal: ordinals run 0, 1, 2, matching max =
     * 2 on the mode field, while getValue returns 0x00, 0x01 or 0x80.
     */
    public enum Mode{
        CW_WW(0x00), //常规色温：0~255
        CCT_BRT(0x01), //标准色温+亮度
        MONO(0x80); //使用第三个CCT值切换单色输出；

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    @CommandPart(offset = 2, type = CommandPart.Type.ENUM)
    @IntValueBind(max = 2, type = IntValueBind.BindType.INT_ENUM)
    @LampDPID(2)
    @Getter
    Mode mode = Mode.CW_WW;

    @CommandPart(offset = 3)
    @Getter
    int reserved;

    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFF_FF_FF)
    @LampOpCode(0x5d)
    @LampDPID(0x8)
    @Getter
    Report report = new Report();
}
