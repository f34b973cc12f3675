package com.telroto.lightcontrol.schedule;

import java.util.Calendar;

/**
 * Fires every interval seconds, measured from the time given to nextTime. Each call moves the
 * position on by one, so several actions are run in turn.
 */
public class RepeatedTimer implements Timer {
    /**
     * Seconds between two shots, always above 0 once set.
     */
    private int interval;
    private int count;

    public int getInterval() {
        return interval;
    }

    /**
     * An interval of 0 ("0:00") or less would fire on every tick, so it is refused.
     */
    public void setInterval(int interval) {
        if (interval <= 0) {
            throw new IllegalArgumentException("Invalid interval " + interval);
        }
        this.interval = interval;
    }

    @Override
    public TimePosition nextTime(Calendar calendar) {
        if (interval <= 0) {
            throw new IllegalStateException("No interval");
        }
        return new TimePosition(Timer.calenderOffset(calendar, interval), count++);
    }
}
