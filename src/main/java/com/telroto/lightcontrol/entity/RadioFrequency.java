/*
 * Holds radio transmission settings: a power level, three channel numbers, per-channel enable bits
 * and a period, at offsets 0 to 5, each with its own LampDPID from 1 to 6.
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
public class RadioFrequency {
    /**
     * Named levels for transmissionPower; 0, 1 and 2 line up with its labels Weak, Medium and
     * Strong and its max of 2.
     */
    public static class RF_TRANSMISSION_POWER {
        public static final int WEAK = 0;
        public static final int MEDIUM = 1;
        public static final int STRONG = 2;
    }

    @CommandPart
    @IntValueBind(max = 2, type = IntValueBind.BindType.INT_SET)
    @Getter @Setter
    @LampDPID(1)
    @ValueArray(valueArrayIdName = "radioFrequencyTransmissionPowers", valueArray = {"Weak", "Medium", "Strong"})
    int transmissionPower;

    /**
     * channelOne, channelTwo and channelThree fill consecutive offsets 1 to 3 and share the same
     * max of 39.
     */
    @CommandPart(offset = 1)
    @IntValueBind(max = 39, type = IntValueBind.BindType.INT_SET)
    @Getter @Setter
    @LampDPID(2)
    int channelOne;

    @CommandPart(offset = 2)
    @IntValueBind(max = 39, type = IntValueBind.BindType.INT_SET)
    @Getter @Setter
    @LampDPID(3)
    int channelTwo;

    @CommandPart(offset = 3)
    @IntValueBind(max = 39, type = IntValueBind.BindType.INT_SET)
    @Getter @Setter
    @LampDPID(4)
    int channelThree;

    /**
     * Three bits at offset 4, one per channel, each 0 or 1; the array is not initialised, so it is
     * null until set.
     */
    @CommandPart(length = 3, offset = 4, type = CommandPart.Type.BIT_ARRAY)
    @IntValueBind(max = 1, type = IntValueBind.BindType.INT_BOOL)
    @Getter @Setter
    @LampDPID(5)
    int[] channelEnabled;

    /**
     * No IntValueBind is declared, so period carries no bound.
     */
    @CommandPart(offset = 5)
    @Getter @Setter
    @LampDPID(6)
    int period;
}
