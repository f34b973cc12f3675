/*
 * Holds one sensor's switch, sync and trigger-interval settings plus a Report holder, each
 * annotated with a lamp DP id; all but the report also carry a publish name and a command offset
 * from 0 to 2. Lombok's @Data adds equals, hashCode and toString, while the hand-written accessors
 * stand in place of generated ones.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;

/**
 * 单个传感器属性
 */
@Data
public class Sensor {

    /**
     * Bound as INT_BOOL, with published names Off and On.
     */
    @ValueArray(valueArray = {"Off","On"},valueArrayIdName = "open_close")
    @LampDPID(value = 0x01)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @PublishType(name = "sensor_status")
    @CommandPart
    int sensorSwitch;

    @ValueArray(valueArray = {"Off","On"},valueArrayIdName = "open_close")
    @LampDPID(value = 0x02)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @PublishType(name = "sensor_sync")
    @CommandPart(offset = 1)
    int sensorSync;

    /**
     * Allowed 1 to 9, published as an INT with an "s" suffix; the default 1 is the bottom of that
     * range.
     */
    @ValueArray(valueArrayIdName = "one_to_nine_seconds")
    @LampDPID(value = 0x03)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, min = 1, max = 9)
    @PublishType(name = "sensor_interval", type = PublishType.Type.INT, suffix = "s")
    @CommandPart(offset = 2)
    int triggerInterval = 1;

    //对本地收到的report个进行封装
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFFFFFF)
    @LampOpCode(value = 0x5D)
    @LampDPID(value = 0x06)
    Report report = new Report();

    public void setReport(Report report) {
        this.report = report;
    }

    public void setSensorSwitch(int sensorSwitch) {
        this.sensorSwitch = sensorSwitch;
    }

    public void setSensorSync(int sensorSync) {
        this.sensorSync = sensorSync;
    }

    public void setTriggerInterval(int triggerInterval) {
        this.triggerInterval = triggerInterval;
    }

    public int getSensorSwitch() {
        return sensorSwitch;
    }

    public int getSensorSync() {
        return sensorSync;
    }

    public int getTriggerInterval() {
        return triggerInterval;
    }

    public Report getReport() {
        return report;
    }
}
