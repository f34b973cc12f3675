/*
 * Checks the three timer kinds a Schedule parses from JSON (intervals, fixed times of day and a
 * random window) by asking each for its next time from fixed calendars. It also checks that a
 * schedule's command runs through a registered processor and serializes back. Times are built with
 * at() so they compare exactly.
 */
package com.telroto.lightcontrol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.telroto.lightcontrol.network.Command;
import com.telroto.lightcontrol.network.CommandProcessorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleTimerTest {

    private static Calendar at(int date, int hour, int minute) {
        // clear() zeroes every field, milliseconds included, so two calls with the same arguments
        // are equal and millisecond sums are exact.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, date, hour, minute, 0);
        return calendar;
    }

    private static Schedule parse(String timer, String commands) {
        // Wraps a timer field and a command list into a Schedule's JSON. For example,
        // "interval":"1:00" and one command give {"interval":"1:00","commands":[...]}.
        return new Gson().fromJson("{" + timer + ",\"commands\":[" + commands + "]}", Schedule.class);
    }

    @Test
    public void intervalIsStrictlyLaterAndZeroIsRefused() {
        Schedule schedule = parse("\"interval\":\"0:01:30\"", "{\"action\":\"a\"},{\"action\":\"b\"}");
        Calendar now = at(1, 10, 0);
        Timer.TimePosition first = schedule.getTimer().nextTime(now);
        // 0:01:30 is 90 seconds, so the first time is now plus 90000 ms.
        assertEquals(now.getTimeInMillis() + 90_000, first.getTime().getTimeInMillis());
        // the actions are run in turn
        assertEquals(first.getPosition() + 1, schedule.getTimer().nextTime(now).getPosition());

        // A zero interval is refused while parsing, before any timer runs.
        assertThrows(IllegalArgumentException.class, () -> parse("\"interval\":\"0:00\"", "{\"action\":\"a\"}"));
    }

    @Test
    public void shotRunsTheCommandOfItsIndexAndRollsOverToTomorrow() {
        // The times are not sorted; each time's index picks the command with the same index.
        Schedule schedule = parse("\"timers\":[\"18:00\",\"07:00\",\"12:00\"]",
                "{\"action\":\"a\"},{\"action\":\"b\"},{\"action\":\"c\"}");
        Application context = RuntimeEnvironment.getApplication();

        // the first tick only arms
        Schedule.TickInfo tick = schedule.tick(context, at(1, 6, 0));
        // The first tick returns no action, only the next time: 07:00, as seen from 06:00.
        assertNull(tick.getAction());
        assertEquals(at(1, 7, 0), tick.getNextTime());
        // 07:00 is timers[1]; a shot at exactly now is not taken again
        tick = schedule.tick(context, at(1, 7, 0));
        // Index 1 (command b) runs, and the next time moves on to 12:00 rather than 07:00 again.
        assertSame(schedule.getActions().get(1), tick.getAction());
        assertEquals(at(1, 12, 0), tick.getNextTime());

        // At 19:00 every time today has passed, so the earliest one, 07:00 tomorrow, comes next
        // and keeps its list index 1.
        Timer.TimePosition late = schedule.getTimer().nextTime(at(1, 19, 0));
        assertEquals(at(2, 7, 0), late.getTime());
        assertEquals(1, late.getPosition());
    }

    @Test
    public void randomWindowIsTomorrowOnceBeginHasPassed() {
        Timer timer = parse("\"between\":\"2:00-4:00\"", "{\"action\":\"a\"}").getTimer();
        // From 01:00 the window still lies ahead, so the time falls today between 02:00 and 04:00.
        long today = timer.nextTime(at(1, 1, 0)).getTime().getTimeInMillis();
        assertTrue(today >= at(1, 2, 0).getTimeInMillis() && today < at(1, 4, 0).getTimeInMillis());
        // Once the window's start is reached, at 02:00 exactly or inside the window at 03:00, the
        // next time falls in tomorrow's window.
        for (Calendar now : new Calendar[]{at(1, 2, 0), at(1, 3, 0)}) {
            long next = timer.nextTime(now).getTime().getTimeInMillis();
            assertTrue(next >= at(2, 2, 0).getTimeInMillis() && next < at(2, 4, 0).getTimeInMillis());
        }
    }

    @Test
    public void commandRunsThroughTheProcessorsAndIsWrittenBack() {
        List<Command> received = new ArrayList<>();
        // Registered under the command's action, so running that action hands the command here.
        CommandProcessorFactory.registerCommandProcessor("scheduleTest", received::add);
        try {
            Schedule schedule = parse("\"interval\":\"1:00\"", "{\"action\":\"scheduleTest\",\"params\":\"5\"}");
            schedule.getActions().get(0).run();
            assertEquals("5", received.get(0).getParamsString());
            // Serializing the schedule writes the command back with a code of 400 ahead of its
            // action and params.
            assertTrue(new Gson().toJson(schedule).contains("{\"code\":400,\"action\":\"scheduleTest\",\"params\":\"5\"}"));
        } finally {
            // Removed in finally, so the processor never outlives this test.
            CommandProcessorFactory.commandProcessorMap.remove("scheduletest");
        }
    }
}
