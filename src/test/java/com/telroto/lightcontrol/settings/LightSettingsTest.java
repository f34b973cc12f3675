package com.telroto.lightcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.device.IDeviceWriter;
import com.telroto.lightcontrol.entity.Lamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The per-lamp preset screen as MainActivity's scene-mode button opens it, with lamp 0x11 of
 * network 0 current and the frames caught at the device writer.
 */
@RunWith(RobolectricTestRunner.class)
public class LightSettingsTest {
    final List<byte[]> written = new CopyOnWriteArrayList<>();
    LightSettingsActivity activity;

    @Before
    public void setUp() {
        CommandFactory.getInstance().attachDevice(new IDevice() {
            public IDeviceWriter getDeviceWriter() {
                return written::add;
            }

            public IDeviceReader getDeviceReader() {
                return null;
            }

            public void release() {
            }

            public boolean isOpened() {
                return true;
            }
        });
        LampManager.setCurrentLamp(lamp(0x11));
        activity = Robolectric.buildActivity(LightSettingsActivity.class).setup().get();
        idle(100);
    }

    @After
    public void tearDown() {
        CommandFactory.getInstance().attachDevice(null);
        LampManager.resetLamps();
    }

    static Lamp lamp(int src) {
        LampAddress address = new LampAddress();
        address.setUuid(new byte[]{1, 2, 3, 4, 5, (byte) src});
        address.setNid(0);
        address.setGrp(0xc001);
        address.setSrc(src);
        return LampManager.getLamp(address);
    }

    static void idle(int millis) {
        for (int i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Selects tab "Scene n" and drags its high-brightness bar to the start (step 0: 26). */
    void editPreset(int n) {
        ((TabLayout) activity.findViewById(R.id.tl_tab)).getTabAt(n - 1).select();
        View bar = activity.findViewById(R.id.open_brightness);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    /** Destination and the frame from the opcode on (seq and checksum left out), e.g. "0011 cc10 ...". */
    List<String> sent(int count) {
        for (int i = 0; i < 100 && written.size() < count; i++) {
            idle(50);
        }
        List<String> frames = new ArrayList<>();
        for (byte[] frame : written) {
            StringBuilder text = new StringBuilder(String.format("%02x%02x ", frame[15], frame[16]));
            for (int i = 19; i < frame.length - 1; i++) {
                text.append(String.format(i == 21 ? " %02x" : "%02x", frame[i]));
            }
            frames.add(text.toString());
        }
        written.clear();
        return frames;
    }

    @Test
    public void applyOnPreset2SendsThePresetThenCallsScene2() {
        editPreset(2);
        assertEquals(26, LampManager.getCurrentLamp().getPreset()[2].getHighBrightness());
        click(R.id.btn_apply_to_current_mode);
        assertEquals(Arrays.asList("0011 cc52 021a51ff14140000", "0011 cc1b 02"), sent(2));
    }

    @Test
    public void storeSendsThePresetAsLiveSettingsAndLoadQueriesIt() {
        editPreset(3);
        click(R.id.btn_store);
        assertEquals(Arrays.asList("0011 cc10 031a51ff14140000"), sent(1));
        click(R.id.btn_load_settings);
        assertEquals(Arrays.asList("0011 ce53 "), sent(1));
    }

    @Test
    public void presetIsCopiedFromOneLampAndPastedToAnother() {
        editPreset(1);
        click(R.id.btn_copy);
        LampManager.setCurrentLamp(lamp(0x12));
        ((TabLayout) activity.findViewById(R.id.tl_tab)).getTabAt(3).select();
        click(R.id.btn_paste);
        assertEquals(26, LampManager.getCurrentLamp().getPreset()[4].getHighBrightness());
        idle(400);
        assertTrue(written.isEmpty());
        ((TabLayout) activity.findViewById(R.id.tl_tab)).getTabAt(4).select();
        click(R.id.btn_paste_and_save);
        assertEquals(Arrays.asList("0012 cc55 051a51ff14140000"), sent(1));
    }
}
