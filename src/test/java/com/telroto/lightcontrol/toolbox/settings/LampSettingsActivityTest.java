/*
 * Opens LampSettingsActivity for lamp 0x42 of group c001 in network 1 and checks which settings
 * panels show for each node type, the frames panel and row buttons send, favourite mode and the
 * refusal of an out-of-range number. setUp resets the static state, sets node type 1, clears
 * favourites, attaches the recorder and sets the current lamp, but each test opens the activity
 * itself so it can pass its own intent. Helpers find panels by their title text and rows by their
 * name text inside panel_container. tearDown destroys the activity only if one was opened and
 * clears favourites again.
 */
package com.telroto.lightcontrol.toolbox.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.view.FieldBindInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * LampSettingsActivity as the tool box opens it, with lamp 0x42 of group c001 in network 1
 * selected: panels by node type, read and write per panel and per field, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class LampSettingsActivityTest {
    FrameRecorder recorder;
    ActivityController<LampSettingsActivity> controller;

    @Before
    public void setUp() {
        LampManager.resetLamps();
        LampManager.setNodeType(1);
        clearFavourites();
        recorder = FrameRecorder.attach();
        LampManager.setCurrentLamp(FrameRecorder.lamp(1, 0xc001, 0x42, 1));
    }

    static void clearFavourites() {
        RuntimeEnvironment.getApplication().getSharedPreferences(FieldBindInfo.FAVORITES, 0).edit().clear().commit();
        FieldBindInfo.loadFavorites(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The controller is null if a test failed before opening the activity.
        if (controller != null) controller.pause().stop().destroy();
        recorder.detach();
        clearFavourites();
    }

    LampSettingsActivity open(Intent intent) {
        controller = Robolectric.buildActivity(LampSettingsActivity.class, intent).setup();
        return controller.get();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The titles of the panels shown. */
    static List<String> shownPanels(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.panel_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View panel = container.getChildAt(i);
            if (panel.getVisibility() == View.VISIBLE) titles.add(text(panel, R.id.settings_name));
        }
        return titles;
    }

    /**
     * Matches the title text against the string; a missing panel fails with its title.
     */
    static View panel(Activity activity, int titleId) {
        ViewGroup container = activity.findViewById(R.id.panel_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (text(container.getChildAt(i), R.id.settings_name).equals(activity.getString(titleId))) return container.getChildAt(i);
        }
        throw new AssertionError("no panel " + activity.getString(titleId));
    }

    /** The row of a panel whose name is the given text. */
    static View row(View panel, int nameId) {
        ViewGroup rows = (ViewGroup) panel;
        // Child 0 is the panel header, so the search starts at 1.
        for (int i = 1; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.control_name);
            // Rows with no control_name, such as restart, are named by their resend button's text.
            if (name == null) name = rows.getChildAt(i).findViewById(R.id.resend_command);
            if (((TextView) name).getText().toString().equals(panel.getContext().getString(nameId))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row");
    }

    static void dragToEnd(View bar) {
        // The drag ends on the bar's last pixel, width - 1, so the control reaches its end value;
        // it starts at (1, 1).
        float x = bar.getWidth() - 1;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void panelsFollowTheNodeType() {
        LampSettingsActivity activity = open(new Intent());
        // Node type 1 shows 14 panels; tab 2 leaves only sensor and network settings.
        assertEquals(14, shownPanels(activity).size());
        ((TabLayout) activity.findViewById(R.id.tl_device)).getTabAt(2).select(); // independent sensor
        assertEquals(List.of(activity.getString(R.string.sensor_settings), activity.getString(R.string.network_settings)),
                shownPanels(activity));
    }

    @Test
    public void panelReadsAndWritesItsFieldAndRowsResendTheirs() {
        LampSettingsActivity activity = open(new Intent());
        View sensor = panel(activity, R.string.sensor_settings);
        sensor.findViewById(R.id.read_settings).performClick();
        recorder.assertFrames("0042 0001 46 00");
        // sensor sync dragged to "open": the row resends it, the panel writes the whole sensor
        View sync = row(sensor, R.string.sensor_sync);
        // Dragged to the end, sensor sync becomes "open": the row resends 02 01 and the panel
        // write carries the whole sensor, 00 followed by its fields.
        dragToEnd(sync.findViewById(R.id.control_bar));
        sync.findViewById(R.id.resend_command).performClick();
        recorder.assertFrames("0042 0001 c4 02 01");
        sensor.findViewById(R.id.write_settings).performClick();
        recorder.assertFrames("0042 0001 c4 00 000101");
    }

    @Test
    public void restartAndLoadSettingsGoToTheSelectedLamp() {
        LampSettingsActivity activity = open(new Intent());
        row(panel(activity, R.string.useful_settings), R.string.restart_device).findViewById(R.id.resend_command).performClick();
        recorder.assertFrames("0042 0001 20");
        activity.findViewById(R.id.btn_load_settings).performClick();
        // Load settings sends four reads in this order.
        recorder.assertFrames("0042 0001 46 00", "0042 0001 4e 20", "0042 0001 3a 00", "0042 0001 4a 00");
    }

    @Test
    public void favouriteModeFromMainShowsTheStarredFieldsAndRestart() {
        LampSettingsActivity all = open(new Intent());
        ((android.widget.CompoundButton) row(panel(all, R.string.sensor_settings), R.string.sensor_sync).findViewById(R.id.favorite)).setChecked(true);
        controller.pause().stop().destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_settings).performClick();
        main.pause().stop().destroy();
        LampSettingsActivity favourites = open(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(List.of(favourites.getString(R.string.favorite_device_settings)), shownPanels(favourites));
        View panel = panel(favourites, R.string.favorite_device_settings);
        row(panel, R.string.sensor_sync);
        row(panel, R.string.restart_device);
        // Three children: the header and the two rows, restart included though it was not starred.
        assertEquals(3, ((ViewGroup) panel).getChildCount());
    }

    @Test
    public void overLongNumberInAnIntRowIsRefusedAndSendsNothing() {
        LampSettingsActivity activity = open(new Intent());
        int frequency = LampManager.getCurrentLamp().getPowerManagement().getFrequency();
        View row = row(panel(activity, R.string.powerManagement), R.string.powerManagementFrequency);
        ((EditText) row.findViewById(R.id.control_edit)).setText("99999999999");
        assertEquals(frequency, LampManager.getCurrentLamp().getPowerManagement().getFrequency());
        // The lamp keeps its frequency and no frame is sent.
        assertEquals(List.of(), recorder.await(0));
    }
}
