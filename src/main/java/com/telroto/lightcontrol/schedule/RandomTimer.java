package com.telroto.lightcontrol.schedule;

import java.util.Calendar;
import java.util.Random;

/**
 * Fires once a day at a random moment in [begin, end) (seconds of day). It carries the reboot
 * window, so once begin has passed the window is tomorrow's: a restart inside the window does not
 * lead to a second run the same day.
 */
public class RandomTimer implements Timer {
    private static final int SECONDS_OF_DAY = 24 * 3600;
    private final Random random = new Random();
    private int begin;
    private int end;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public TimePosition nextTime(Calendar calendar) {
        Calendar day = Timer.getSecondsOfDay(calendar) >= begin ? Timer.getNextDay(calendar) : calendar;
        // An end before begin is taken as a window across midnight.
        int span = end - begin;
        if (span < 0) {
            span += SECONDS_OF_DAY;
        }
        int offset = span > 0 ? random.nextInt(span) : 0;
        return new TimePosition(Timer.calenderOffset(Timer.getTimeOfDay(day, begin), offset), 0);
    }
}
