/*
 * Holds one lighting scene as int and interval fields, each annotated with a lamp DP id, a publish
 * name, an allowed-value binding and a command position. Command offsets 0 through 7 are declared,
 * and control mode, delay mode and sensor mode are packed as bit fields at offset 6. The nested
 * constant classes expose enum ordinals as ints for those int fields, and clone yields a copy
 * whose delay intervals are independent objects.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

public class Scene implements Cloneable {
    /**
     * Derived from ordinals, so NONE is 0, INNER 1 and EXT 2; reordering ALSControlMode changes
     * these numbers.
     */
    public static class ALS_CONTROL_MODE {
        public static final int NONE = ALSControlMode.None.ordinal();
        public static final int INNER = ALSControlMode.Inner.ordinal();
        public static final int EXT = ALSControlMode.Ext.ordinal();
    }

    public enum ALSControlMode {
        None,
        Inner,
        Ext;
    }

    /**
     * Plain ints rather than ordinals; controlMode's INT_SET {0, 1, 3} admits SENSOR, OFF and ON
     * but not STANDBY (2).
     */
    public static class LAMP_CONTROL_MODE {
        public static final int CONTROL_MODE_SENSOR = 0;
        public static final int CONTROL_MODE_OFF = 1;
        public static final int CONTROL_MODE_STANDBY = 2;
        public static final int CONTROL_MODE_ON = 3;

    }

    /**
     * Declared in the same order as LAMP_CONTROL_MODE, so each ordinal equals the matching
     * constant, e.g. Always_Brt is 3.
     */
    public enum LightControlMode {
        Sensor_Control,
        Always_Off,
        Always_Sleep,
        Always_Brt;

    }
    /**
     * PHASE_I is 0 and PHASE_II is 1, the only values delayMode's INT_BOOL binding with max 1
     * allows.
     */
    public static class DELAY_MODE {
        public static final int PHASE_I = DelayMode.PhaseI.ordinal();
        public static final int PHASE_II = DelayMode.PhaseII.ordinal();
    }

    public enum DelayMode {
        PhaseI,
        PhaseII
    }
    @LampDPID(value = 17)
    @PublishType(name = "scene_no")
    @CommandPart
    int sceneNo;

    /**
     * Its 21 listed levels line up with the range 0 to 20; the default 255 is the last one, and
     * the list starts at 26, so there is no zero level.
     */
    @ValueArray(valueArrayIdName = "percent_no_zero")
    @LampDPID(value = 19)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, min = 0, max = 20,
            values = {26, 57, 81, 99, 114, 128, 140, 151, 161, 171, 180, 189, 198, 206, 213, 221, 228, 235, 242, 249, 255})
    @PublishType(name = "high_bright")
    @CommandPart(offset = 1)
    int highBrightness = 255;

    /**
     * Same scale as highBrightness except that the first level is 0; the default 81 is the third
     * listed level.
     */
    @ValueArray(valueArrayIdName = "percent_all")
    @LampDPID(value = 20)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, min = 0, max = 20,
            values = {0, 57, 81, 99, 114, 128, 140, 151, 161, 171, 180, 189, 198, 206, 213, 221, 228, 235, 242, 249, 255})
    @PublishType(name = "standby_bright")
    @CommandPart(offset = 2)
    int standbyBrightness = 81;

    /**
     * The levels are 255 × i / 20 rounded down for i = 0 to 20, e.g. i = 3 gives 38; the default
     * 255 is i = 20.
     */
    @ValueArray(valueArrayIdName = "percent_all")
    @LampDPID(value = 21)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 20,
            values = {0, 12, 25, 38, 51, 63, 76, 89, 102, 114, 127, 140, 153, 165, 178, 191, 204, 216, 229, 242, 255})
    @PublishType(name = "cct_bright")
    @CommandPart(offset = 3)
    int correlatedColorTemperature = 255;

    /**
     * Written as an object part; its 20 allowed values run from 5 to 7200, and new TimeInterval()
     * holds 10 (seconds unit via setValue), which is in the list.
     */
    @ValueArray(valueArrayIdName = "delay_interval")
    @LampDPID(value = 23)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 19,
            values = {5, 10, 15, 20, 30, 40, 50, 60,
                    90, 120, 180, 240, 300, 600, 1200, 1800,
                    2700, 3600, 5400, 7200})
    @PublishType(name = "delay_time")
    @CommandPart(offset = 4, type = CommandPart.Type.OBJECT)
    TimeInterval delayTime = new TimeInterval();

    /**
     * Same binding as delayTime but at offset 5; clone copies it separately from delayTime.
     */
    @ValueArray(valueArrayIdName = "delay_interval")
    @LampDPID(value = 24)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 19,
            values = {5, 10, 15, 20, 30, 40, 50, 60,
                    90, 120, 180, 240, 300, 600, 1200, 1800,
                    2700, 3600, 5400, 7200})
    @PublishType(name = "delay_time2")
    @CommandPart(offset = 5, type = CommandPart.Type.OBJECT)
    TimeInterval delayTime2 = new TimeInterval();


    /**
     * Takes two bits at offset 6; the three published names pair with the allowed values 0, 1 and
     * 3.
     */
    @ValueArray(valueArray = {"Sensor_Control", "Always_Off", "Always_Brt"}, valueArrayIdName = "control_mode")
    @LampDPID(value = 18)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {0, 1, 3})
    @PublishType(name = "light_mode")
    @CommandPart(bitLength = 2, offset = 6, type = CommandPart.Type.BIT_SET)
    int controlMode;

    /**
     * Shares offset 6 with controlMode, starting at bit offset 2, just past controlMode's two
     * bits.
     */
    @ValueArray(valueArray = {"PhaseI", "PhaseII"}, valueArrayIdName = "delay_mode")
    @LampDPID(value = 22)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL, max = 1)
    @PublishType(name = "delay_mode")
    @CommandPart(bitOffset = 2, offset = 6, type = CommandPart.Type.BIT_SET)
    int delayMode;

    /**
     * Two bits from bit offset 3, enough for 0 to 2 (None, Inner, Ext).
     */
    @ValueArray(valueArray = {"None", "Inner", "Ext"}, valueArrayIdName = "sensor_mode")
    @LampDPID(value = 25)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 2)
    @PublishType(name = "alscontrol_mode")
    @CommandPart(bitOffset = 3, bitLength = 2, offset = 6, type = CommandPart.Type.BIT_SET)
    int ambientLightSensorControlMode;

    @CommandPart(offset = 7)
    int reserved;

    //对本地收到的report个进行封装
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFFFFFF)
    @LampOpCode(value = 0x5D)
    @LampDPID(value = 0x0B)
    Report report = new Report();

    /**
     * super.clone() copies every field shallowly, then both TimeInterval fields are replaced with
     * their own clones; report is not replaced, so original and copy share one Report. The catch
     * cannot fire because Scene implements Cloneable.
     */
    @Override
    public Scene clone() {
        try {
            Scene clone = (Scene) super.clone();
            clone.sceneNo = this.sceneNo;
            clone.controlMode = this.controlMode;
            clone.highBrightness = this.highBrightness;
            clone.standbyBrightness = this.standbyBrightness;
            clone.correlatedColorTemperature = this.correlatedColorTemperature;
            clone.delayMode = this.delayMode;
            clone.delayTime = this.delayTime.clone();
            clone.delayTime2 = this.delayTime2.clone();
            clone.ambientLightSensorControlMode = this.ambientLightSensorControlMode;
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new Error("Clone failed");
        }
    }

    public int getSceneNo() {
        return sceneNo;
    }

    public void setSceneNo(int sceneNo) {
        this.sceneNo = sceneNo;
    }

    public int getHighBrightness() {
        return highBrightness;
    }

    public void setHighBrightness(int highBrightness) {
        this.highBrightness = highBrightness;
    }

    public int getStandbyBrightness() {
        return standbyBrightness;
    }

    public void setStandbyBrightness(int standbyBrightness) {
        this.standbyBrightness = standbyBrightness;
    }

    public int getCorrelatedColorTemperature() {
        return correlatedColorTemperature;
    }

    public void setCorrelatedColorTemperature(int correlatedColorTemperature) {
        this.correlatedColorTemperature = correlatedColorTemperature;
    }

    /**
     * Returns the live object, so changing it changes this scene; setDelayTime likewise stores the
     * given instance without copying.
     */
    public TimeInterval getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(TimeInterval delayTime) {
        this.delayTime = delayTime;
    }

    public TimeInterval getDelayTime2() {
        return delayTime2;
    }

    public void setDelayTime2(TimeInterval delayTime2) {
        this.delayTime2 = delayTime2;
    }

    public int getControlMode() {
        return controlMode;
    }

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

    public int getDelayMode() {
        return delayMode;
    }

    public void setDelayMode(int delayMode) {
        this.delayMode = delayMode;
    }

    public int getAmbientLightSensorControlMode() {
        return ambientLightSensorControlMode;
    }

    public void setAmbientLightSensorControlMode(int ambientLightSensorControlMode) {
        this.ambientLightSensorControlMode = ambientLightSensorControlMode;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
