/*
 * Drives SearchAutoActivationActivity with sensor trigger reports fed straight into the shared
 * command reader. It checks the listed sensors, their ordering, the group filter, counting, reset
 * and the close commands sent back. setUp clears the lamps, attaches a FrameRecorder to capture
 * outgoing frames and creates two lamps before the activity starts, so the screen sees both.
 * tearDown destroys the activity and detaches the recorder. trigger builds each report frame with
 * its checksum, hands it over through a one-shot in-memory IDeviceReader, then idles the main
 * looper so the list updates.
 */
package com.telroto.lightcontrol.toolbox.activation;

import static com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivityTest.openPicker;
import static com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivityTest.turnAndConfirm;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.device.IDataAvailableListener;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.utils.CRC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAutoActivationActivity lists the sensors whose trigger reports (operation 1 to their
 * group) arrive from the mesh: sensor 0x42 in group c001 and 0x43 in group c002, network 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAutoActivationActivityTest {
    FrameRecorder recorder;
    ActivityController<SearchAutoActivationActivity> controller;
    SearchAutoActivationActivity activity;
    Lamp first, second;

    @Before
    public void setUp() throws InterruptedException {
        Thread.sleep(1000); // the command reader drops a repeat of a frame received within 1 s
        LampManager.resetLamps();
        // The recorder is attached before any command can be sent, so the close frames in the
        // tests are captured.
        recorder = FrameRecorder.attach();
        // These lamps must match the node and group used in the trigger calls: 0x42 in c001 and
        // 0x43 in c002.
        first = FrameRecorder.lamp(1, 0xc001, 0x42, 4);
        second = FrameRecorder.lamp(2, 0xc002, 0x43, 4);
        LampManager.setNetworkAddress(1);
        controller = Robolectric.buildActivity(SearchAutoActivationActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        recorder.detach();
    }

    /** A trigger report received from the mesh, as the device reader hands it on. */
    static void trigger(int uuid, int node, int group) throws InterruptedException {
        // Only the uuid, node and group fields vary; the group is split into high and low bytes,
        // so 0xc002 gives C0 02. The final 00 is overwritten by the checksum on the next line.
        byte[] frame = CRC.getBytes(String.format("47 53 12 10 00 00 00 00 00 00 %02X 80 07 00 %02X %02X %02X 00 01 01 00",
                uuid, node, group >> 8, group & 0xff));
        frame[frame.length - 1] = CRC.checksum(frame);
        // The reader is called with the frame length. peek copies without advancing and get copies
        // and advances pos, so the frame is consumed exactly once.
        CommandFactory.getInstance().getCommandReader().onDataAvailable(new IDeviceReader() {
            int pos;

            public int peek(byte[] buffer, int maxSize) {
                // size is capped by the bytes left, so reads past the end return 0.
                int size = Math.min(maxSize, frame.length - pos);
                System.arraycopy(frame, pos, buffer, 0, size);
                return size;
            }

            public int get(byte[] buffer, int maxSize) {
                int size = peek(buffer, maxSize);
                pos += size;
                return size;
            }

            // No listener is kept, since the data is delivered by the direct call above.
            public void setDataAvailableListener(IDataAvailableListener listener) {
            }
        }, frame.length);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5); // later triggers get later times
    }

    RecyclerView list() {
        // Idling first lets pending adapter updates be laid out before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyclerview_light_list);
    }

    /** The node names listed, top first. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, which covers every row here because at most two sensors
        // are listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        return rows;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void triggeredSensorsAreListedNewestFirstAndFilteredByTheGroupPicked() throws Exception {
        trigger(1, 0x42, 0xc001);
        trigger(2, 0x43, 0xc002);
        // second was triggered last, so it is listed first.
        assertEquals(List.of(LampManager.formatNode(second), LampManager.formatNode(first)), rows());

        ToggleButton toggle = activity.findViewById(R.id.radio_area_group);
        NumberPicker groups = openPicker(toggle).get(0);
        String[] names = groups.getDisplayedValues();
        assertEquals(activity.getString(R.string.all_group), names[0]);
        // The wheel is turned to the index of group c002's name among the displayed values, so the
        // test does not depend on how the groups are ordered.
        turnAndConfirm(groups, List.of(names).indexOf(LampManager.getGroupManager().get(0xc002).getAddressName()));
        assertEquals(List.of(LampManager.formatNode(second)), rows());
        assertEquals(LampManager.getGroupManager().get(0xc002).getAddressName(), toggle.getText().toString());
    }

    @Test
    public void closeSensorGoesToTheCheckedSensorsElseTheOneTapped() throws Exception {
        trigger(1, 0x42, 0xc001);
        trigger(2, 0x43, 0xc002);
        // With no box checked, close acts on the tapped row, whose node the description then
        // names.
        list().getChildAt(1).performClick(); // the first sensor, listed second
        assertEquals(String.format(activity.getString(R.string.select_light_desc), LampManager.formatNode(first)),
                ((TextView) activity.findViewById(R.id.tv_select_light_desc)).getText().toString());
        click(R.id.btn_close_sensor);
        // sensor.sensorSwitch (0x47 family, dpid 1) = 0
        recorder.assertFrames("0042 0001 c4 01 00");

        // Checking both rows makes the next close go to the checked sensors instead of the tapped
        // one.
        for (int i = 0; i < 2; i++) list().getChildAt(i).findViewById(R.id.cb_select).performClick();
        click(R.id.btn_close_sensor);
        List<String> frames = recorder.await(2);
        // The two frames may be recorded in either order, so they are sorted before comparing.
        frames.sort(null);
        assertEquals(List.of("00420001c40100", "00430001c40100"), frames);
    }

    @Test
    public void countsResetAndSortByTimeOrCount() throws Exception {
        trigger(1, 0x42, 0xc001);
        // trigger already slept 5 ms, so this puts the repeat just past 10 s and first's count
        // becomes 2 while second's stays 1.
        Thread.sleep(10_001 - 5); // a sensor's reports count again after 10 s
        trigger(1, 0x42, 0xc001);
        trigger(2, 0x43, 0xc002);
        String a = LampManager.formatNode(first), b = LampManager.formatNode(second);
        assertEquals(List.of(b, a), rows());
        click(R.id.btn_sort_by_count);
        // Sorting by count puts first, with 2 reports, on top.
        assertEquals(List.of(a, b), rows());
        assertEquals("2", ((TextView) list().getChildAt(0).findViewById(R.id.tv_count)).getText().toString());
        click(R.id.btn_sort_by_time);
        assertEquals(List.of(b, a), rows());

        // Tapping the top row selects second; resetting it removes it from the list and zeroes its
        // trigger count.
        list().getChildAt(0).performClick();
        click(R.id.btn_reset_to_zero);
        assertEquals(List.of(a), rows());
        assertEquals(0, second.getTrigger().getCount());
        click(R.id.btn_reset_all_to_zero);
        assertEquals(List.of(), rows());
        assertEquals(0, first.getTrigger().getCount());
    }

    @Test
    public void liveRefreshCanBeStoppedAndRestarted() throws Exception {
        // Refresh is left off after these two taps, and a report that arrives while off must leave
        // the list empty.
        click(R.id.btn_toggle_refresh);
        click(R.id.btn_toggle_refresh); // off
        trigger(1, 0x42, 0xc001);
        assertEquals(List.of(), rows());
        click(R.id.btn_toggle_refresh); // on again: reloads and follows
        assertEquals(List.of(LampManager.formatNode(first)), rows());
        trigger(2, 0x43, 0xc002);
        assertEquals(2, rows().size());
    }
}
