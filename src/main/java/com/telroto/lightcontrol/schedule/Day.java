package com.telroto.lightcontrol.schedule;

import android.content.Context;

import java.util.Calendar;

/**
 * Week-day filter of a schedule: bit n stands for Calendar.DAY_OF_WEEK n + 1, so bit 0 is Sunday
 * and bit 6 Saturday. 0xff means every day. Gson writes and reads it as its fields.
 */
public class Day {

    byte weekDay;

    public Day() {
    }

    public void setWeekDay(byte weekDay) {
        this.weekDay = weekDay;
    }

    /**
     * True when all seven day bits are set.
     */
    public boolean anyDay() {
        return (weekDay & 0x7f) == 0x7f;
    }

    public boolean isActiveDay(Context context, Calendar calendar) {
        int bit = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return (weekDay & (1 << bit)) != 0;
    }
}
