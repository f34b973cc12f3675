/*
 * Drives the OTA screen end to end: a firmware file opened through MainActivity, a lamp checked
 * and started, the mesh trigger frames caught by FrameRecorder, then the BLE scan, GATT connection
 * and characteristic writes played by Robolectric's Bluetooth shadows. setUp reports BLE support,
 * enables the shadow adapter, attaches the recorder and registers one type 1 lamp, node 0x42, in
 * network 1. File names carry the firmware version the screen compares, so each test chooses its
 * file name. LampManager's command queue is static and paced by wall time, so the helpers
 * alternate looper idling with real sleeps, and tearDown lets pending triggers leave before
 * detaching the recorder. Frame checks clear the random sequence byte and the checksum so expected
 * frames can be fixed strings.
 */
package com.telroto.lightcontrol.toolbox.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.activity.EmptyActivity;
import com.telroto.lightcontrol.bluetooth.BleSppGattAttributes;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.command.LampProtocolTest;
import com.telroto.lightcontrol.device.IDataAvailableListener;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.utils.CRC;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The OTA screen as a user reaches it: a .bin handed to MainActivity, a lamp checked in the
 * header list, the mesh trigger caught at the device writer, and the BLE side played by
 * Robolectric's Bluetooth shadows (LE scan callback, GATT with the BLE-SPP service). LampManager is
 * instrumented for its reflective command entities (see LampProtocolTest); the taller screen gives
 * the device list room for its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp", instrumentedPackages = "com.telroto.lightcontrol.LampManager")
public class OtaActivityTest {
    /**
     * Holds the .bin files each test writes; JUnit creates and deletes it around every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private FrameRecorder recorder;
    /**
     * The recorder's frame list, polled by await while frames arrive and read by sentFrames.
     */
    private List<byte[]> frames;
    private BluetoothAdapter adapter;
    private ActivityController<OtaActivity> controller;

    @Before
    public void setUp() {
        // The screen sees BLE support and an enabled adapter, so a scan can be started.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        recorder = FrameRecorder.attach();
        frames = recorder.frames();
        LampManager.resetLamps();
        // a lamp of network 1, group c001, node 0x42, firmware 0.0.0, in the network shown
        LampManager.setNetworkAddress(1);
        LampAddress address = new LampAddress();
        address.setUuid(new byte[]{1, 2, 3, 4, 5, 6});
        address.setNid(1);
        address.setGrp(0xc001);
        address.setSrc(0x42);
        // Type 1 keeps the lamp in the screen's lamp list, where checkLampAndStart expects it as
        // the first row under the group.
        LampManager.getLamp(address).getInfo().setType(1);
    }

    @After
    public void tearDown() throws InterruptedException {
        // LampManager's command queue is static: the triggers still due leave before the next test
        idle(2100);
        await(() -> false, 1200);
        recorder.detach();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due; no wall time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // LampManager sends a queued command only once 300 ms of wall time have passed since the last
    // unanswered one, so the main looper runs while wall time passes.
    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked before each round, and each round idles 100 ms of looper time
        // and then sleeps 50 ms; with millis 1000 it stops once the condition holds or about a
        // second of wall time has passed, and a condition that never holds simply uses up the
        // time.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(100);
        }
    }

    private OtaActivity open(String name, byte[] data) throws Exception {
        // The file name matters: the screen reads the firmware version from it.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // MainActivity is handed the file as an ACTION_VIEW intent, and the OTA screen is built
        // from the intent it started, as when a user opens the file.
        controller = Robolectric.buildActivity(OtaActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(100);
        return controller.get();
    }

    // Butterknife's click debouncing is re-enabled by a post on the main looper.
    private static void click(OtaActivity ota, int id) {
        ota.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Row 0 is the group row and row 1, once it expands, the lamp; the box is checked directly
     * rather than clicked.
     */
    private static void checkLampAndStart(OtaActivity ota) {
        RecyclerView lamps = ota.findViewById(R.id.recyclerview_light_list);
        lamps.getChildAt(0).performClick(); // expands the group
        idle(100);
        ((CheckBox) lamps.getChildAt(1).findViewById(R.id.cb_select)).setChecked(true);
        click(ota, R.id.btn_ota);
    }

    // The frames sent, with the random sequence byte and the checksum cleared.
    private List<String> sentFrames() {
        List<String> sent = new ArrayList<>();
        for (byte[] frame : frames) {
            // Each frame's last byte must equal CRC.checksum of the frame before anything is
            // cleared.
            assertEquals(CRC.checksum(frame), frame[frame.length - 1]);
            // The clone keeps the recorded frames unchanged while byte 12 and the checksum are
            // zeroed for comparison.
            byte[] copy = frame.clone();
            copy[12] = 0;
            copy[copy.length - 1] = 0;
            sent.add(CRC.getBufferText(copy));
        }
        return sent;
    }

    @Test
    public void binHandedToMainActivityOpensOtaScreenWithIt() throws Exception {
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", new byte[]{1});
        assertEquals("lamp_V1_2_3_4_ota.bin", ((TextView) ota.findViewById(R.id.tv_ota_file)).getText().toString());
    }

    @Test
    public void fileChosenInThePickerIsLoadedAndThePickerLetsTheScreenGo() throws Exception {
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", new byte[]{1});
        File other = new File(folder.getRoot(), "lamp_V1_2_3_5_ota.bin");
        Files.write(other.toPath(), new byte[]{2});
        click(ota, R.id.btn_load_ota_file);
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(EmptyActivity.class.getName()));
        EmptyActivity picker = Robolectric.buildActivity(EmptyActivity.class, next).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        idle(100);
        assertEquals("lamp_V1_2_3_5_ota.bin", ((TextView) ota.findViewById(R.id.tv_ota_file)).getText().toString());
        Field callback = EmptyActivity.class.getDeclaredField("openUrl");
        callback.setAccessible(true);
        assertNull(callback.get(null));
    }

    @Test
    public void startSendsOtaTriggerToOlderCheckedLamp() throws Exception {
        checkLampAndStart(open("lamp_V1_2_3_4_ota.bin", new byte[]{1}));
        // createOneByteEntityCommand(0x0F, 1) to node 0x42 of network 1, again after 1 s and 2 s
        String trigger = "47 53 10 11 00 00 00 00 00 00 00 80 00 01 FE 00 42 00 01 8F 01 00";
        // Up to 3 s of wall time for the trigger and its two repeats.
        await(() -> frames.size() == 3, 3000);
        assertEquals(Arrays.asList(trigger, trigger, trigger), sentFrames());
    }

    /**
     * A scan hit for a device of this name whose GATT offers the given service; the chunks its
     * write characteristic receives go to received (the shadow confirms each write at once).
     */
    private BluetoothDevice scanFinds(String name, BluetoothGattService service, List<byte[]> received) {
        // The MAC address ends in the name's last two characters, e.g. "GS2BWV-01" becomes
        // 00:11:22:33:44:01, so each device in a test gets its own address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + name.substring(name.length() - 2));
        shadowOf(device).setName(name);
        // Runs when the screen opens a GATT connection: the given service becomes discoverable and
        // the screen's callback is wrapped.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Only connection, discovery and write callbacks are forwarded; each written value is
            // recorded before the screen sees the write confirmed, so received keeps write order.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
                public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    received.add(c.getValue());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
        });
        // The screen's scan callback gets the hit with RSSI -40 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idle(100);
        // Marks the GATT connected, which sets off service discovery and the writes within the
        // following idle.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(100);
        return device;
    }

    private static BluetoothGattService service(String uuid) {
        // A primary service holding only the write characteristic, with no other characteristic.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleSppGattAttributes.BLE_SPP_Write_Characteristic),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static View rowStatus(OtaActivity ota, int row) {
        // Row is the position in the device list; a selected and activated status marks DONE,
        // selected alone marks ERROR.
        return ((ListView) ota.findViewById(R.id.ble_rcv)).getChildAt(row).findViewById(R.id.upgrade_status);
    }

    @Test
    public void foundDeviceReceivesWholeFileIn20ByteWritesAndEndsDone() throws Exception {
        byte[] firmware = new byte[50];
        // Bytes 0 to 49 in order, so each chunk can be checked against its slice.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) i;
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", firmware);
        checkLampAndStart(ota);

        List<byte[]> received = new ArrayList<>();
        scanFinds("GS2BWV-01", service(BleSppGattAttributes.BLE_SPP_Service), received);

        // 50 bytes in 20-byte writes: 20 + 20 + 10, the last write short.
        assertEquals(3, received.size());
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 20), received.get(0));
        assertArrayEquals(Arrays.copyOfRange(firmware, 20, 40), received.get(1));
        assertArrayEquals(Arrays.copyOfRange(firmware, 40, 50), received.get(2));
        assertTrue(rowStatus(ota, 0).isSelected() && rowStatus(ota, 0).isActivated()); // DONE
        assertEquals(app.getString(R.string.ota_count, 1), ((TextView) ota.findViewById(R.id.tv_ota_status)).getText().toString());
    }

    @Test
    public void otherNamesAreIgnoredAndDeviceWithoutSppServiceEndsAsError() throws Exception {
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", new byte[]{1});
        checkLampAndStart(ota);
        List<byte[]> received = new ArrayList<>();
        BluetoothDevice phone = scanFinds("Phone-02", service(BleSppGattAttributes.BLE_SPP_Service), received);
        // A name that does not match opens no GATT connection at all.
        assertTrue(shadowOf(phone).getBluetoothGatts().isEmpty());

        // A matching name with a service other than BLE-SPP gets no writes.
        scanFinds("GS2BWV-03", service("0000180f-0000-1000-8000-00805f9b34fb"), received);
        assertTrue(received.isEmpty());
        // Row 0 belongs to GS2BWV-03, since the ignored phone never got a row.
        assertTrue(rowStatus(ota, 0).isSelected() && !rowStatus(ota, 0).isActivated()); // ERROR
    }

    @Test
    public void deviceWhoseRowIsNeverShownStillFinishesAndFreesTheQueue() throws Exception {
        // 50 zero bytes, again three writes.
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", new byte[50]);
        checkLampAndStart(ota);
        // With the list gone its rows are never laid out, yet the count and the freed queue below
        // must still follow.
        ota.findViewById(R.id.ble_rcv).setVisibility(View.GONE); // its rows are never laid out
        List<byte[]> received = new ArrayList<>();
        scanFinds("GS2BWV-05", service(BleSppGattAttributes.BLE_SPP_Service), received);
        assertEquals(3, received.size());
        assertEquals(app.getString(R.string.ota_count, 1), ((TextView) ota.findViewById(R.id.tv_ota_status)).getText().toString());
        // The device slot is freed so the next queued device can start.
        assertNull(ota.currentDevice);
    }

    @Test
    public void sppServiceWithoutWriteOrNotifyCharacteristicEndsAsErrorAndFreesTheQueue() throws Exception {
        OtaActivity ota = open("lamp_V1_2_3_4_ota.bin", new byte[]{1});
        checkLampAndStart(ota);
        List<byte[]> received = new ArrayList<>();
        // The BLE-SPP service with no characteristics at all.
        scanFinds("GS2BWV-06", new BluetoothGattService(UUID.fromString(BleSppGattAttributes.BLE_SPP_Service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY), received);
        assertTrue(received.isEmpty());
        assertTrue(rowStatus(ota, 0).isSelected() && !rowStatus(ota, 0).isActivated()); // ERROR
        assertNull(ota.currentDevice);
    }

    @Test
    public void fileWithoutVersionUpdatesNoLamp() throws Exception {
        // A file name without a version: after half a second no trigger has been sent and no scan
        // is registered.
        checkLampAndStart(open("lamp_ota.bin", new byte[]{1}));
        await(() -> false, 500);
        assertEquals(0, frames.size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void autoUpgradeFlashesNewlyReportedOlderLamps() throws Exception {
        OtaActivity ota = open("lamp_V6_0_0_1_ota.bin", new byte[]{1});
        click(ota, R.id.btn_auto_ota);
        // While auto upgrade runs, the manual start button is disabled.
        assertFalse(ota.findViewById(R.id.btn_ota).isEnabled());
        // beacon of a new lamp (node 0x43, network 1) with firmware 5.0.3
        byte[] beacon = CRC.getBytes("47 53 12 1c 00 a1 a2 a3 a4 a5 a6 80 05 00 43 c0 02 00 01 0a 01 05 00 03 00 00 01 00 01 02 80 07 00");
        // The last byte is filled with CRC.checksum of the frame, which the reader checks.
        beacon[beacon.length - 1] = CRC.checksum(beacon);
        ByteBuffer in = ByteBuffer.wrap(beacon);
        // The beacon is fed to the command reader through an in-memory IDeviceReader: peek copies
        // from a duplicate of the buffer so the position stays put, get peeks and then advances by
        // the count, and setting a listener does nothing.
        CommandFactory.getInstance().getCommandReader().onDataAvailable(new IDeviceReader() {
            public int peek(byte[] buffer, int max) { int n = Math.min(max, in.remaining()); in.duplicate().get(buffer, 0, n); return n; }
            public int get(byte[] buffer, int max) { int n = peek(buffer, max); in.position(in.position() + n); return n; }
            public void setDataAvailableListener(IDataAvailableListener listener) { }
        }, beacon.length);
        await(() -> !frames.isEmpty(), 1000);
        // Only the newly reported lamp, node 0x43, gets a trigger; lamp 0x42 from setUp is not
        // flashed.
        assertEquals(Arrays.asList("47 53 10 11 00 00 00 00 00 00 00 80 00 01 FE 00 43 00 01 8F 01 00"), sentFrames());
        click(ota, R.id.btn_auto_ota);
        // A second click stops auto upgrade and enables manual start again.
        assertTrue(ota.findViewById(R.id.btn_ota).isEnabled());
    }

    @Test
    public void closedAutoUpgradeScreenNoLongerFlashesNewlyReportedLamps() throws Exception {
        OtaActivity ota = open("lamp_V6_0_0_1_ota.bin", new byte[]{1});
        click(ota, R.id.btn_auto_ota);
        // Back is allowed here because nothing is queued; the screen is then destroyed before the
        // beacon arrives.
        ota.onBackPressed(); // allowed: no lamp or device is queued
        controller.pause().stop().destroy();
        // beacon of a new lamp (node 0x43, network 1) with firmware 5.0.3
        LampProtocolTest.receive(LampProtocolTest.frame("47 53 12 1c 00 a1 a2 a3 a4 a5 a6 80 05 00 43 c0 02 00 01 0a 01 05 00 03 00 00 01 00 01 02 80 07"));
        await(() -> !frames.isEmpty(), 1000);
        assertEquals(Arrays.asList(), sentFrames());
        // After the screen is gone no trigger is sent and no scan callback remains registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
