/*
 * Edits per-lamp presets on LightSettingsActivity and checks what each button sends as frames
 * caught by FrameRecorder, or what it keeps on the current lamp. Each edit selects a tab and drags
 * its high-brightness bar to 26. Each click then idles the main looper so posted sends run, and
 * tearDown restores LampManager's static lamp and address state.
 */
package com.telroto.lightcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.toolbox.FrameRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The per-lamp preset screen as MainActivity's scene-mode button opens it, with lamp 0x11 of
 * network 1 current and the frames caught at the device writer.
 */
@RunWith(RobolectricTestRunner.class)
public class LightSettingsTest {
    FrameRecorder recorder;
    LightSettingsActivity activity;

    @Before
    public void setUp() {
        recorder = FrameRecorder.attach();
        // The current lamp is set before the activity is built, so the screen binds to lamp 0x11.
        LampManager.setCurrentLamp(FrameRecorder.lamp(0x11, 0xc001, 0x11, 1));
        activity = Robolectric.buildActivity(LightSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        recorder.detach();
        LampManager.resetLamps();
    }

    /**
     * Tab index n-1 shows preset n, which the lamp keeps at getPreset()[n].
     */
    void selectPreset(int n) {
        ((TabLayout) activity.findViewById(R.id.tl_tab)).getTabAt(n - 1).select();
    }

    /** Selects tab "Scene n" and drags its high-brightness bar to the start (step 0: 26). */
    void editPreset(int n) {
        selectPreset(n);
        View bar = activity.findViewById(R.id.open_brightness);
        // Down and up both at x 0 put the bar on its first step.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applyOnPreset2SendsThePresetThenCallsScene2() {
        editPreset(2);
        assertEquals(26, LampManager.getCurrentLamp().getPreset()[2].getHighBrightness());
        // Apply sends the edited preset 2, with 1a as the dragged 26, and then a short frame that
        // calls scene 2.
        click(R.id.btn_apply_to_current_mode);
        recorder.assertFrames("0011 0001 cc52 021a51ff14140000", "0011 0001 cc1b 02");
    }

    @Test
    public void storeSendsThePresetAsLiveSettingsAndLoadQueriesIt() {
        editPreset(3);
        // Store sends preset 3 as a live-settings frame rather than a preset write.
        click(R.id.btn_store);
        recorder.assertFrames("0011 0001 cc10 031a51ff14140000");
        // Load sends a query frame that holds only an opcode after the address fields.
        click(R.id.btn_load_settings);
        recorder.assertFrames("0011 0001 4e53");
    }

    @Test
    public void presetIsCopiedFromOneLampAndPastedToAnother() {
        editPreset(1);
        click(R.id.btn_copy);
        // The current lamp switches to 0x12 without reopening the screen, and the copy survives
        // the switch.
        LampManager.setCurrentLamp(FrameRecorder.lamp(0x12, 0xc001, 0x12, 1));
        selectPreset(4);
        click(R.id.btn_paste);
        assertEquals(26, LampManager.getCurrentLamp().getPreset()[4].getHighBrightness());
        // Paste changes only the lamp's preset in memory; no frame is written.
        recorder.assertFrames();
        selectPreset(5);
        click(R.id.btn_paste_and_save);
        // Paste-and-save sends preset 5 to the new lamp, 0x12, carrying the copied 26 as 1a.
        recorder.assertFrames("0012 0001 cc55 051a51ff14140000");
    }
}
