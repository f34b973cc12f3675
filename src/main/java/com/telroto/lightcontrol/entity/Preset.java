/*
 * Holds eight preset message numbers as one byte array starting at offset 0.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Preset {
    /**
     * Each of the eight entries is bounded to at most 16.
     */
    @CommandPart(length = 8, type = CommandPart.Type.BYTE_ARRAY)
    @IntValueBind(max = 16, type = IntValueBind.BindType.INT_RANGE)
    @Getter
    int[] messages = new int[8];
}
