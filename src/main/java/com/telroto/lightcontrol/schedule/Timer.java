/*
 * Defines the timer contract: given the current time, return the next trigger time and the action
 * position, paired in TimePosition. Static helpers convert between Calendars and seconds of the
 * day.
 */
package com.telroto.lightcontrol.schedule;

import java.util.Calendar;

import lombok.Data;
import lombok.EqualsAndHashCode;

public interface Timer {

    /**
     * @param calendar current time
     * @return the next trigger time and the position of the action to run at that time
     */
    TimePosition nextTime(Calendar calendar);

    static Calendar calenderOffset(Calendar calendar, int seconds) {
        Calendar d = Calendar.getInstance();
        // The long cast keeps the millisecond product from overflowing int for large offsets.
        d.setTimeInMillis(calendar.getTimeInMillis() + (long) seconds * 1000);
        return d;
    }

    static Calendar getTimeOfDay(Calendar calendar, int secondsOfDay) {
        Calendar d = Calendar.getInstance();
        d.clear();
        // For example, 27015 gives 07:30:15 on the calendar's date; clear() leaves milliseconds at
        // zero.
        d.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                secondsOfDay / 3600, (secondsOfDay / 60) % 60, secondsOfDay % 60);
        return d;
    }

    static Calendar getNextDay(Calendar calendar) {
        Calendar d = Calendar.getInstance();
        d.clear();
        d.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // Starts from midnight of the given date; add rolls over month and year ends.
        d.add(Calendar.DATE, 1);
        return d;
    }

    static int getSecondsOfDay(Calendar calendar){
        // Inverse of getTimeOfDay, ignoring milliseconds: 07:30:15 gives 27015.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);
    }

    @Data
    @EqualsAndHashCode
    class TimePosition {
        Calendar time;
        /**
         * May exceed the action count; Schedule reduces it modulo the number of actions.
         */
        int position;

        public TimePosition(Calendar time, int position) {
            this.time = time;
            this.position = position;
        }
    }
}
