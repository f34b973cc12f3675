/*
 * Checks what happens when a media-mounted broadcast arrives. Each test writes gw.json, wifi.json
 * and schedule.json into a temporary folder, broadcasts ACTION_MEDIA_MOUNTED with that folder's
 * file URI, and drains the main looper before asserting. The first test expects the MQTT device
 * name, an enabled Wi-Fi network and the schedule entry to be stored. The second expects truncated
 * JSON to store none of the three. The third only needs a mount of a missing folder to pass
 * without throwing. WifiAdmin's static instance is reset before each test, and MQTT is stopped
 * after each.
 */
package com.telroto.lightcontrol.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telroto.lightcontrol.mqtt.MqttManager;
import com.telroto.lightcontrol.schedule.ScheduleService;
import com.telroto.lightcontrol.wifi.WifiAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbImportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        // WifiAdmin keeps the WifiManager of the first application it saw
        ReflectionHelpers.setStaticField(WifiAdmin.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether or not its import reached MQTT, so MQTT state from one
        // test does not remain for the next.
        MqttManager.stopMqtt();
    }

    /**
     * Calling this twice in one test fails, because TemporaryFolder.newFolder throws when the
     * folder "stick" already exists.
     */
    private void mountStick(String gw, String wifi, String schedule) throws IOException {
        File stick = temp.newFolder("stick");
        Files.write(new File(stick, "gw.json").toPath(), gw.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(stick, "wifi.json").toPath(), wifi.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(stick, "schedule.json").toPath(), schedule.getBytes(StandardCharsets.UTF_8));
        // The mount point travels only as the intent's file: URI; no extras are set.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        // Broadcast delivery is queued on the main looper, so idle() runs that queued work before
        // the caller's assertions look at stored state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedSchedules() {
        // Gives an empty string rather than null when nothing was saved, which
        // malformedFilesLoadNothing compares against.
        return app.getSharedPreferences(ScheduleService.SCHEDULE_MANAGER, Context.MODE_PRIVATE)
                .getString(ScheduleService.SCHEDULE_ITEM, "");
    }

    private List<WifiConfiguration> networks() {
        return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
    }

    @Test
    public void mountedStickImportsMqttWifiAndSchedules() throws IOException {
        mountStick("{\"ProductKey\":\"pk\",\"DeviceName\":\"lamp1\",\"DeviceSecret\":\"s\","
                        + "\"TargetServerUri\":\"127.0.0.1\",\"Port\":1}",
                "{\"ssid\":\"lamps\",\"password\":\"secret123\"}",
                "{\"a\":{\"uuid\":\"stick\",\"interval\":\"1:00\",\"commands\":[{\"action\":\"stopScan\"}]}}");

        assertEquals("lamp1", app.getSharedPreferences(MqttManager.MQTT_MANAGER, Context.MODE_PRIVATE)
                .getString("deviceName", null));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // get(0) throws if no network was added, which also fails the test.
        WifiConfiguration network = networks().get(0);
        // The SSID and key are expected in the double-quoted form WifiConfiguration uses for text
        // values, so lamps must appear as "lamps".
        assertEquals("\"lamps\"", network.SSID);
        assertEquals("\"secret123\"", network.preSharedKey);
        // Adding the network is not enough: the shadow must also report it enabled under the
        // networkId it was given.
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(network.networkId));
        // Only checks that the uuid value appears somewhere in the stored JSON, not how that JSON
        // is laid out.
        assertTrue(savedSchedules().contains("\"stick\""));
    }

    @Test
    public void malformedFilesLoadNothing() throws IOException {
        // Each file is cut off partway through, so none is valid JSON.
        mountStick("{\"ProductKey\":", "{\"ssid\":", "{\"a\":{\"uuid\":\"stick\",\"interval\":\"1:00\"");

        assertNull(app.getSharedPreferences(MqttManager.MQTT_MANAGER, Context.MODE_PRIVATE)
                .getString("deviceName", null));
        assertTrue(networks().isEmpty());
        assertEquals("", savedSchedules());
    }

    @Test
    public void unlistableMountIsIgnored() {
        // The folder "gone" under the temp root is never created, and the test has no assertions:
        // it passes as long as delivering the broadcast throws nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(temp.getRoot(), "gone"))));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
