/*
 * Describes an ambient light sensor's settings as annotated fields. Each field carries a lamp
 * data-point id, a value binding that limits what it may hold, and a command part whose offset
 * places it in a payload. Target illumination is a SHORT part at the start. Sync flag, sync period
 * and the ADDRESS-type cluster follow at offsets 2, 3 and 4, then maximum and minimum illumination
 * at 6 and 7. The report is a nested object under id 7 with opcode 93.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;

@Data
public class AmbientLightSensor {

    /**
     * 环境感测器
     * Ambient light sensor
     */

    /**
     * 目标明度
     * Target illumination
     * TI
     */
    @LampDPID(1)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @CommandPart(type = CommandPart.Type.SHORT)
    int targetIllumination;

    /**
     * 同步功能控制
     * Enable/Disable illumination sync
     */
    @LampDPID(3)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @CommandPart(offset = 2)
    int syncEnabled;

    /**
     * 同步功能时间间隔
     * i * 10
     * ST
     */
    @LampDPID(2)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {10, 20, 30, 40, 50, 60, 70, 80, 90}, min = 1, max = 9)
    @CommandPart(offset = 3)
    int syncPeriod = 10;

    /**
     * 发送数据的群组 ID
     * Assign the cluster for broadcasting
     */
    @LampDPID(4)
    @PublishType(name = "cluster")
    @AddressValueBind(AddressValueBind.BindType.TAG)
    @CommandPart(type = CommandPart.Type.ADDRESS, offset = 4)
    int publishAddress;

    /**
     * 最大照度值
     * MaxL
     */
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {0, 12, 25, 38, 51, 63, 76, 89, 102, 114,
            127, 140, 153, 165, 178, 191, 204, 216, 229, 242, 255}, max = 20)
    @LampDPID(5)
    @CommandPart(offset = 6)
    int maxIllumination = 255;

    /**
     * 最小照度值
     * MinL
     */
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {0, 12, 25, 38, 51, 63, 76, 89, 102, 114,
            127, 140, 153, 165, 178, 191, 204, 216, 229, 242, 255}, max = 20)
    @LampDPID(6)
    @CommandPart(offset = 7)
    int minIllumination;

    /**
     * Ambient light sensor report.
     */
    @LampDPID(7)
    @LampOpCode(93)
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 16777215)
    Report report = new Report();
}
