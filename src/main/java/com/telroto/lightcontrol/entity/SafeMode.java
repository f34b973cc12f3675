/*
 * Holds safe-mode settings: a switch, a trigger delay, a scene number and a tagged listen address,
 * at offsets 0 to 3.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.ValueArray;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class SafeMode {
    @CommandPart
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    int safeModeSwitch;

    /**
     * max 19 is the index of the last of the twenty listed values; the default of 60 is one of
     * them.
     */
    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    @IntValueBind(max = 19, type = IntValueBind.BindType.INT_SET,
            values = {5, 10, 15, 20, 30, 40, 50, 60, 90, 120, 180, 240, 300, 600, 1200, 1800, 2700, 3600, 5400, 7200})
    @ValueArray(valueArrayIdName = "delay_interval")
    TimeInterval triggerTime = new TimeInterval(60);

    /**
     * Only 1 to 31 are allowed, with min = 1, so the default is 1 rather than 0.
     */
    @CommandPart(offset = 2)
    @IntValueBind(max = 31, min = 1, type = IntValueBind.BindType.INT_SET,
            values = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                    17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31})
    int sceneNo = 1;

    /**
     * Not initialised, so it is 0 until set; this ADDRESS part at offset 3 is the last in the
     * layout.
     */
    @CommandPart(offset = 3, type = CommandPart.Type.ADDRESS)
    @AddressValueBind(AddressValueBind.BindType.TAG)
    int listenAddress;
}
