/*
 * Drives MainActivity under Robolectric and checks the frames its buttons, sliders and password
 * dialog send, and the screens its buttons and view intents open. setUp registers lamp 0x42 of
 * network 1 and attaches a FrameRecorder before any activity exists; each test then calls start,
 * acts through tap or the views, and drains frames one at a time with nextFrame or started intents
 * with nextStarted. LampManager is called statically throughout, so tests that change its shared
 * state put it back themselves. tearDown closes any screen still open and detaches the recorder.
 */
package com.telroto.lightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.scenemode.SceneModeActivity;
import com.telroto.lightcontrol.settings.LightSettingsActivity;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.toolbox.ToolBoxActivity;
import com.telroto.lightcontrol.toolbox.light_set_number.LightSetNumberActivity;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.toolbox.ota.OtaActivity;
import com.telroto.lightcontrol.toolbox.settings.LampSettingsActivity;
import com.telroto.lightcontrol.utils.CRC;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * MainActivity started as Android starts it (the app's Application, then the activity), with lamp
 * 0x0042 of network 1 made current; frames reach a recording device attached to CommandFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Frame header to lamp 0x0042 in network 1 from the host 0x01fe, seq (byte 12) cleared.
    static final String TO_LAMP = "47 53 10 12 00 00 00 00 00 00 00 80 00 01 FE 00 42 00 01 ";

    /**
     * Gives each test a fresh directory for the files view writes, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    FrameRecorder recorder;
    /**
     * nextFrame polls this list while the app keeps adding to it, and removes from its head, so
     * frames are read in the order they were sent.
     */
    List<byte[]> written;
    /**
     * Set by start; a test that destroys the screen itself sets it to null so tearDown does not
     * destroy it a second time.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // Network 1 and node 0x42 are the "00 01" and "00 42" that TO_LAMP expects as network and
        // destination.
        LampManager.setNetworkAddress(1);
        LampAddress address = new LampAddress();
        address.setUuid(CRC.getBytes("01 02 03 04 05 06"));
        address.setNid(1);
        address.setSrc(0x42);
        LampManager.getLamp(address);
        // Sending to 0x42 selects the lamp registered just above, so the screen's commands address
        // it.
        LampManager.setSendAddress(0x42);
        // Attached before start, so frames sent while the activity starts up are recorded as well.
        recorder = FrameRecorder.attach();
        written = recorder.frames();
    }

    @After
    public void tearDown() {
        // The controller is null when the test never started a screen or already destroyed it.
        if (controller != null) controller.pause().stop().destroy();
        recorder.detach();
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle after it runs work
        // posted to the main looper during start-up.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The next activity started, past the permission requests onCreate makes.
    Intent nextStarted() {
        Intent next;
        // getNextStartedActivity consumes each intent it returns, so permission requests are
        // dropped and the first other intent, or null once none are left, is returned.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        // ButterKnife takes the next click only after its re-enable runnable has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next frame written, as text without its (checked) CRC. The queue holds a command for up
    // to 300 ms (wall clock) while it waits for the lamp's reply to the one before.
    String nextFrame() throws InterruptedException {
        // Up to 100 rounds: the real sleep advances the wall clock the queue's 300 ms hold is
        // measured on, and idleFor runs delayed main-looper tasks. The rounds give about 1 s of
        // wall time before the assertion fails.
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("no frame written", !written.isEmpty());
        byte[] frame = written.remove(0);
        // The last byte must equal the checksum of the frame; it is then cut off so the text
        // compares without it.
        assertEquals(CRC.checksum(frame), frame[frame.length - 1]);
        frame = Arrays.copyOf(frame, frame.length - 1);
        // Lamp frames (0x10) carry a random seq at byte 12.
        if (frame[2] == 0x10) frame[12] = 0;
        return CRC.getBufferText(frame);
    }

    @Test
    public void controlModeButtonsSendTheCurrentLampsControlMode() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        tap(R.id.btn_always_open);
        // After the header come the command CC, dpid 12 (control mode) and the mode: always open
        // 03, always close 01, sleep 02, sensor 00.
        assertEquals(TO_LAMP + "CC 12 03", nextFrame());
        // Besides sending, the tap stores the mode in the current lamp's settings.
        assertEquals(3, LampManager.getCurrentLamp().getSettings().getControlMode());
        tap(R.id.btn_always_close);
        assertEquals(TO_LAMP + "CC 12 01", nextFrame());
        tap(R.id.btn_sleep_mode);
        assertEquals(TO_LAMP + "CC 12 02", nextFrame());
        // Sleep shows the standby slider in place of the high-brightness one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_standby_brightness).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.seekbar_brightness).getVisibility());
        tap(R.id.btn_sensor_control);
        assertEquals(TO_LAMP + "CC 12 00", nextFrame());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_brightness).getVisibility());
    }

    @Test
    public void flashAndSceneButtonsSendDpidCommandsToTheSendAddress() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        tap(R.id.btn_flash_a_second);
        // Flash for a second sends 0A on dpid 1C; stop sends 01 on the same dpid.
        assertEquals(TO_LAMP + "CC 1C 0A", nextFrame());
        tap(R.id.btn_flash_stop);
        assertEquals(TO_LAMP + "CC 1C 01", nextFrame());
        int[] scenes = {R.id.btn_mode_1, R.id.btn_mode_2, R.id.btn_mode_3, R.id.btn_mode_4, R.id.btn_mode_5, R.id.btn_mode_6};
        for (int n = 1; n <= 6; n++) {
            tap(scenes[n - 1]);
            // Scene n sends 0n on dpid 1B; the one-digit string only works because n stays at or
            // below 6.
            assertEquals(TO_LAMP + "CC 1B 0" + n, nextFrame());
        }
    }

    @Test
    public void slidersSendTheirFieldAndLabelThePercent() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // A bar position is an index into the field's value table: 10 is 180 (0xb4).
        ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).setProgress(10);
        // Setting the progress is enough to fire the listener; no touch is needed.
        assertEquals(TO_LAMP + "CC 13 B4", nextFrame());
        assertEquals(180, LampManager.getCurrentLamp().getSettings().getHighBrightness());
        // The label is entry 10 of percent_no_zero, the same index as the bar position.
        assertEquals(activity.getResources().getStringArray(R.array.percent_no_zero)[10],
                ((TextView) activity.findViewById(R.id.brightness_percent)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.seekbar_standby_brightness)).setProgress(4);
        assertEquals(TO_LAMP + "CC 14 72", nextFrame());
        ((SeekBar) activity.findViewById(R.id.seekbar_color_temperature)).setProgress(7);
        assertEquals(TO_LAMP + "CC 15 59", nextFrame());
    }

    @Test
    public void cancelledTouchOnAVerticalBarEndsTheDrag() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        View bar = activity.findViewById(R.id.seekbar_brightness);
        // y of 0 is the top of the bar, which on this vertical bar is its highest value; the down
        // starts a drag that LampManager reports as controlling a field.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0)); // top: the highest value
        assertTrue(LampManager.isControllingField());
        // A cancel, not an up, must also end the drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 1, 0, 0));
        assertFalse(LampManager.isControllingField());
        // Checks that the touch sent a frame and removes it from the list.
        nextFrame(); // the value set by the touch
    }

    @Test
    public void closedScreenNoLongerFollowsTheCurrentLamp() {
        start(new Intent(Intent.ACTION_MAIN));
        SeekBar bar = activity.findViewById(R.id.seekbar_brightness);
        int shown = bar.getProgress();
        controller.pause().stop().destroy();
        controller = null;
        // The value pushed is chosen from the shown position so that it differs from it; the bar
        // must stay put, as the destroyed screen no longer follows the lamp.
        LampManager.setLampFieldFromDevice(LampManager.getCurrentLamp(), "settings.highBrightness", shown == 20 ? 200 : 20);
        assertEquals(shown, bar.getProgress());
    }

    @Test
    public void changePasswordDialogSendsTheNetworkPassword() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        tap(R.id.btn_change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dropview_edit)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number the password manager gives "1234" is what the frame carries, high byte then
        // low byte.
        int password = LampManager.getPasswordManager().add("1234");
        // The module's network block (set = 0x0c): unicast, group c000, network, password, ...
        assertEquals(String.format("47 53 0C 0D 00 00 C0 00 00 00 %02X %02X 00 03 03 03 20", password >> 8, password & 0xff),
                nextFrame());
        // Puts the network password back to 0, since the device is static and would carry it into
        // later tests.
        LampManager.device.getNetwork().setPassword(0);
    }

    @Test
    public void buttonsOpenTheirScreens() {
        start(new Intent(Intent.ACTION_MAIN));
        // Each row holds a button id, the activity it must open and the expected favoriteMode
        // extra, where false also covers an absent extra.
        Object[][] cases = {
                {R.id.btn_scene_mode, LightSettingsActivity.class, false},
                {R.id.btn_settings, LampSettingsActivity.class, true},
                {R.id.btn_light_number, LightSetNumberActivity.class, true},
                {R.id.btn_tools_box, ToolBoxActivity.class, false},
        };
        for (Object[] c : cases) {
            tap((Integer) c[0]);
            // nextStarted consumes the intent, so the next round sees only the activity its own
            // tap started.
            Intent next = nextStarted();
            assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            assertEquals(c[2], next.getBooleanExtra("favoriteMode", false));
        }
    }

    Intent view(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // null content leaves the file absent, for the file-not-found case.
        if (content != null) Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    void assertOpens(Class<?> cls, Intent intent) {
        Intent next = nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // A null intent skips the data check, for screens opened without the file's URI.
        if (intent != null) assertEquals(intent.getData(), next.getData());
    }

    @Test
    public void viewIntentsOpenFilesWhereTheyBelong() throws Exception {
        // The OTA file is the launch intent itself; the later files arrive through newIntent on
        // the running screen.
        Intent ota = view("lamp_V5_0_3_1_ota.bin", "x");
        start(ota);
        assertOpens(OtaActivity.class, ota);
        // Both .gsc and .zwj files open scene mode with the file's URI.
        for (String name : new String[]{"party.gsc", "one.zwj"}) {
            Intent scene = view(name, "{}");
            controller.newIntent(scene);
            assertOpens(SceneModeActivity.class, scene);
        }
        // A .nms file is read in place: its names join the name manager before that screen opens.
        controller.newIntent(view("project.nms", "{\"names\":[\"Kitchen\"]}"));
        assertOpens(NameManagerActivity.class, null);
        assertTrue(LampManager.getNameManager().getNames().contains("Kitchen"));

        // A JSON array where an object is expected shows the format error toast; a missing file
        // shows the not-found toast.
        controller.newIntent(view("bad.nms", "[1]"));
        assertEquals(activity.getString(R.string.dict_format_error), ShadowToast.getTextOfLatestToast());
        controller.newIntent(view("missing.nms", null));
        assertEquals(activity.getString(R.string.dict_file_not_found), ShadowToast.getTextOfLatestToast());
        // Neither failed file opens a screen.
        assertEquals(null, nextStarted());
    }
}
