package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.IIntValue;
import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * The type Time interval.
 */
public class TimeInterval implements Cloneable, IIntValue {
    /**
     * The constant TIME_INTERVAL_NAMES.
     */
    public static final String[] TIME_INTERVAL_NAMES = {"0s", "5s", "10s", "15s", "20s", "30s", "40s",
            "50s", "60s", "90s", "2m", "3m", "4m", "5m",
            "10m", "20m", "30m", "45m", "60m", "90m", "2h"};

    /**
     * The type Time unit.
     */
    public static class TIME_UNIT {
        /**
         * The constant SECOND.
         */
        public static final int SECOND = 0;
        /**
         * The constant MINUTE.
         */
        public static final int MINUTE = 1;
    }

    //时间单位：0-秒；1-分钟
    /**
     * The Delay unit.
     */
    @CommandPart(type = CommandPart.Type.BIT_SET)
    int delayUnit;
    //时间：1-127
    /**
     * The Delay time.
     */
    @CommandPart(bitOffset = 1, bitLength = 7, type = CommandPart.Type.BIT_SET)
    int delayTime;

    /**
     * Instantiates a new Time interval.
     *
     * @param val the val
     */
    public TimeInterval(int val) {
        // The no-argument constructor passes 10, which is stored as 10 seconds.
        setValue(val);
    }

    /**
     * Instantiates a new Time interval.
     */
    public TimeInterval() {
        this(10);
    }

    @Override
    public TimeInterval clone() {
        try {
            TimeInterval clone = (TimeInterval) super.clone();
            clone.delayTime = this.delayTime;
            clone.delayUnit = this.delayUnit;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error("Clone failed");
        }
    }

    /**
     * Gets range value.
     *
     * @return the range value
     */
    public int getRangeValue() {
        // Compact index form. Seconds map to 0 to 127, minutes 1 and 2 map to 60 and 120, and
        // minutes from 3 up map to 128 and above. Example: 5 minutes gives 130. setRangeValue
        // stores 60 and 120 back as seconds, not minutes.
        if (delayUnit == TIME_UNIT.MINUTE) {
            if (delayTime <= 2)
                return delayTime * 60;
            else
                return delayTime - 3 + 128;
        }
        return delayTime;
    }

    /**
     * Sets range value.
     *
     * @param value the value
     */
    public void setRangeValue(int value) {
        // Inverse of getRangeValue for values from 128 up: 130 becomes minute unit with delayTime
        // 5.
        if (value <= 127) {
            delayUnit = TIME_UNIT.SECOND;
            delayTime = value;
        } else {
            delayUnit = TIME_UNIT.MINUTE;
            delayTime = value - 128 + 3;
        }
    }

    @Override
    public int getValue() {
        // Always returns seconds: minute unit with delayTime 2 gives 120.
        return delayUnit == TIME_UNIT.SECOND ? delayTime : delayTime * 60;
    }

    @Override
    public void setValue(int value) {
        // Values above 127 switch to minutes with truncation: 150 becomes 2 minutes, which reads
        // back as 120 seconds. 7200 gives 120 minutes. Values up to 7679 keep delayTime within the
        // 7-bit field.
        if (value > 127) {
            delayUnit = TIME_UNIT.MINUTE;
            delayTime = value / 60;
        } else {
            delayUnit = TIME_UNIT.SECOND;
            delayTime = value;
        }
    }

    /**
     * Gets delay unit.
     *
     * @return the delay unit
     */
    public int getDelayUnit() {
        return delayUnit;
    }

    /**
     * Sets delay unit.
     *
     * @param delayUnit the delay unit
     */
    public void setDelayUnit(int delayUnit) {
        this.delayUnit = delayUnit;
    }

    /**
     * Gets delay time.
     *
     * @return the delay time
     */
    public int getDelayTime() {
        return delayTime;
    }

    /**
     * Sets delay time.
     *
     * @param delayTime the delay time
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    @Override
    public String toString() {
        // Shows the stored count with its unit, not the value converted to seconds.
        return "" + delayTime + (delayUnit == TIME_UNIT.SECOND ? "秒" : "分");
    }
}
