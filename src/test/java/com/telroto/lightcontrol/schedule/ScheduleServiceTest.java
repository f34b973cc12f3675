/*
 * Runs a schedule through ScheduleService as it runs on a device. Loading a schedule arms an
 * alarm, and that alarm's own intent, sent to the service once it is due, makes the service write
 * the schedule's command to the device writer that FrameRecorder records. The test checks that
 * nothing is written on load and that the command is written after the tick.
 */
package com.telroto.lightcontrol.schedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.toolbox.FrameRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {

    @After
    public void tearDown() {
        // Detaches the writer the test attached, since CommandFactory is a shared instance.
        CommandFactory.getInstance().attachDevice(null);
    }

    @Test
    public void dueScheduleRunsItsCommandToTheDeviceWriter() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<byte[]> written = FrameRecorder.attach().frames();
        // One schedule with uuid due, repeating every second, holding a single stopScan command.
        ScheduleService.loadSchedules(app, "{\"a\":{\"uuid\":\"due\",\"interval\":\"0:00:01\",\"commands\":[{\"action\":\"stopScan\"}]}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // loading only arms the alarm: no stopScan (simple command 5) is written yet
        assertFalse(written.stream().anyMatch(ScheduleServiceTest::isStopScan));

        Intent tick = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The alarm is found by its intent action, "tick." followed by the schedule's uuid.
            if ("tick.due".equals(intent.getAction())) {
                tick = intent;
            }
        }
        // A real-time wait past the one-second interval, so the schedule is due when the tick
        // arrives.
        Thread.sleep(1100);
        // the alarm's intent reaches the running service as Android delivers it
        app.startService(tick);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(written.stream().anyMatch(ScheduleServiceTest::isStopScan));
    }

    static boolean isStopScan(byte[] frame) {
        // The byte at index 19, with its high bit masked off, is compared to the code 5; shorter
        // frames never match.
        return frame.length > 19 && (frame[19] & 0x7f) == 5;
    }
}
