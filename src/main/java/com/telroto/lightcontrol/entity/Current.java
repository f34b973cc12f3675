/*
 * Holds the module-and-lamp current setting as two command parts: brightness at offset 0 and color
 * temperature at offset 1, each published under its own name and both using the percent_all value
 * array.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;

/**
 * Each field's INT_SET lists 21 values with max = 20, so indexes 0 to 20 cover them; the defaults
 * 81 and 255 are entries of their own lists.
 */
@Data
public class Current {

    /**
     * 模组与光源设定下的电流设定
     * Current setting of module with lamp
     */

    /**
     * 百分比参数 亮度
     *
     * Brightness
     */
    @ValueArray(valueArrayIdName = "percent_all")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {0, 57, 81, 99, 114, 128, 140, 151, 161, 171,
            180, 189, 198, 206, 213, 221, 228, 235, 242, 249, 255}, max = 20)
    @PublishType(name = "current_bright")
    @CommandPart
    int currentBrightness = 81;

    /**
     * 百分比参数 色温
     *
     * Correlated color temperature
     */
    @ValueArray(valueArrayIdName = "percent_all")
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {0, 12, 25, 38, 51, 63, 76, 89, 102, 114,
            127, 140, 153, 165, 178, 191, 204, 216, 229, 242, 255}, max = 20)
    @PublishType(name = "current_cct")
    @CommandPart(offset = 1)
    int currentCorrelatedColorTemperature = 255;
}
