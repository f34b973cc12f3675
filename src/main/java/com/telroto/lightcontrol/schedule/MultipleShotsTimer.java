package com.telroto.lightcontrol.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fires at fixed times of day. The position is the index of the shot, so commands[i] runs at
 * timers[i].
 */
public class MultipleShotsTimer implements Timer {
    /**
     * Seconds of day, in the order they were added.
     */
    private final List<Integer> oneShotTimers = new ArrayList<>();

    public void addTimer(int secondsOfDay) {
        oneShotTimers.add(secondsOfDay);
    }

    public List<Integer> getOneShotTimers() {
        return oneShotTimers;
    }

    /**
     * The earliest shot strictly after the given time today; when none is left, the earliest shot
     * of tomorrow.
     */
    @Override
    public TimePosition nextTime(Calendar calendar) {
        if (oneShotTimers.isEmpty()) {
            throw new IllegalStateException("No timer");
        }
        int now = Timer.getSecondsOfDay(calendar);
        int today = -1;
        int first = 0;
        for (int i = 0; i < oneShotTimers.size(); i++) {
            int t = oneShotTimers.get(i);
            if (t > now && (today < 0 || t < oneShotTimers.get(today))) {
                today = i;
            }
            if (t < oneShotTimers.get(first)) {
                first = i;
            }
        }
        if (today >= 0) {
            return new TimePosition(Timer.getTimeOfDay(calendar, oneShotTimers.get(today)), today);
        }
        return new TimePosition(Timer.getTimeOfDay(Timer.getNextDay(calendar), oneShotTimers.get(first)), first);
    }
}
