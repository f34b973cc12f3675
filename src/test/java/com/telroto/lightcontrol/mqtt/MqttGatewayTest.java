/*
 * Runs the MQTT gateway end to end inside Robolectric. setUp resets static singletons, picks a
 * free loopback port, starts a broker process on it and attaches the fake mesh to the app's
 * device. tearDown stops MQTT, releases the device and disconnects the watching client, and always
 * stops the broker. connectGateway must run before any test that publishes or watches reports.
 * await drives the main looper while it polls, because status and screen updates are posted there.
 * Frames the app writes collect in written, and frames queued in incoming are returned one per
 * read.
 */
package com.telroto.lightcontrol.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.device.IDeviceConfig;
import com.telroto.lightcontrol.device.IPhysicalDevice;
import com.telroto.lightcontrol.service.LampService;
import com.telroto.lightcontrol.service.ServiceFactory;
import com.telroto.lightcontrol.toolbox.cloud.CloudActivity;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The gateway as the app runs it: a gw.json from a mounted USB disk points it at a mosquitto
 * started here on 127.0.0.1; a fake mesh port attached to the app's device records the frames
 * written and delivers the frames the lamps send.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttGatewayTest {
    /**
     * Its pk and dn segments are the ProductKey and DeviceName that connectGateway writes to
     * gw.json.
     */
    static final String GET = "/pk/dn/user/get";
    // setHighBright to 50 % for every lamp.
    static final String COMMAND = "{\"code\":400,\"action\":\"setHighBright\",\"params\":\"50\"}";
    // Broadcast SET (0x4C, no-debug bit) of DPID 19 with 180, the level of the 50 % step; seq and
    // checksum vary.
    static final String FRAME = "47 53 10 12 00 00 00 00 00 00 00 80 .. 01 FE FF FF 00 00 CD 13 B4 ..";
    /**
     * Static, so it keeps counting across tests in the same JVM and every call to
     * receiveHeartbeats uses a lamp byte not seen before.
     */
    static int lampNo;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    int port;
    Process broker;
    LightControlApplication app;
    MqttClient client;
    /**
     * Concurrent collections, because the fake device and the MQTT callbacks may run on threads
     * other than the test's.
     */
    final Queue<byte[]> written = new ConcurrentLinkedQueue<>();
    final Queue<byte[]> incoming = new ConcurrentLinkedQueue<>();
    final List<String> published = new CopyOnWriteArrayList<>();

    /**
     * open always succeeds and the device is always ready; write copies only the counted bytes,
     * since the buffer may be longer.
     */
    final IPhysicalDevice mesh = new IPhysicalDevice() {
        public int open(IDeviceConfig config) {
            return 0;
        }

        public int write(byte[] buffer, int bytes) {
            written.add(Arrays.copyOf(buffer, bytes));
            return bytes;
        }

        // Each call returns at most one queued frame, so two frames are never merged into one
        // read.
        public int read(byte[] buffer, int maxSize) {
            byte[] frame = incoming.poll();
            if (frame == null) return 0;
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            return frame.length;
        }

        public void close() {
        }

        public boolean isReady() {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The factory is a singleton made by the first gateway start; each test has a new app.
        ReflectionHelpers.setStaticField(ServiceFactory.class, "instance", null);
        // Cleared for the same reason as the factory instance, so the next gateway start builds a
        // fresh one.
        ReflectionHelpers.setStaticField(MqttManager.class, "reportProxy", null);
        // No log upload to the collector the app names.
        ReflectionHelpers.setField(CustomExceptionHandler.getInstance(), "url", null);
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so the broker can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        startBroker();
        app = (LightControlApplication) RuntimeEnvironment.getApplication();
        // Reflection reaches the app's device field and attaches the fake mesh, so frames the app
        // writes land in written.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(app, "device"), "attach",
                ClassParameter.from(IPhysicalDevice.class, mesh));
    }

    @After
    public void tearDown() throws Exception {
        // The broker is stopped in finally, so a failure while stopping MQTT or releasing the
        // device still ends the child process.
        try {
            MqttManager.stopMqtt();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(app, "device"), "release");
            if (client != null && client.isConnected()) client.disconnect();
        } finally {
            stopBroker();
        }
    }

    void startBroker() throws Exception {
        File conf = new File(folder.getRoot(), "mosquitto.conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // Uses a fixed system path when it exists, and otherwise finds mosquitto on PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The broker counts as ready once a plain TCP connect to its port succeeds.
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    void stopBroker() throws Exception {
        // waitFor ensures the process has exited and freed the port before a restart binds it
        // again.
        broker.destroy();
        broker.waitFor();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s and fails with "timed out"; each round idles the main
        // looper so posted work runs.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Mounts a USB stick holding gw.json and waits for the gateway; a paho client watches the
     * reports.
     */
    void connectGateway() throws Exception {
        File usb = folder.newFolder("usb");
        // The server address and port point the gateway at the local broker.
        Files.write(new File(usb, "gw.json").toPath(), ("{\"ProductKey\":\"pk\",\"DeviceName\":\"dn\","
                + "\"TargetServerUri\":\"127.0.0.1\",\"Port\":" + port + ",\"UserName\":\"user\",\"UserPassword\":\"pw\"}").getBytes());
        // This mount broadcast, carrying the folder's file URI, is what makes the app look for
        // gw.json there.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        await(() -> MqttManager.getMqttStatus() == MqttHandler.Status.Connected);
        watchReports();
    }

    void watchReports() throws Exception {
        // Any earlier client is force-closed first, as happens after a broker restart.
        if (client != null) client.close(true);
        client = new MqttClient("tcp://127.0.0.1:" + port, "test", new MemoryPersistence());
        client.connect();
        // The + wildcard matches any event name; each message is stored as its topic, a space and
        // the payload.
        client.subscribe("/sys/pk/dn/thing/event/+/post", (topic, message) -> published.add(topic + " " + message));
    }

    /**
     * Heartbeat (operation 2) then type report (11) from a lamp new to this JVM: the first makes
     * the lamp, of type 1; the second, from a typed lamp, is reported.
     */
    void receiveHeartbeats() {
        lampNo++;
        for (int opCode : new int[]{2, 11}) {
            // Only the lamp byte and the operation code vary between frames; the trailing byte is
            // then replaced by the checksum.
            byte[] frame = CRC.getBytes(String.format("47 53 12 11 00 0A 0B 0C 0D 0E %02X 80 01 00 05 FF FF 00 01 %02X 01 00", lampNo, opCode));
            frame[frame.length - 1] = CRC.checksum(frame);
            incoming.add(frame);
        }
    }

    String nextWritten() throws InterruptedException {
        await(() -> !written.isEmpty());
        // Written frames are compared as the spaced hex text that getBufferText makes, which FRAME
        // matches as a regex with .. for the varying bytes.
        return CRC.getBufferText(written.poll());
    }

    static String status(CloudActivity cloud) {
        return ((TextView) cloud.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void usbConfigConnectsGatewayShownOnCloudScreen() throws Exception {
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // Before any config is loaded, the status reads Disconnected.
        assertEquals("Gateway: Disconnected", status(cloud));
        connectGateway();
        // The screen updates itself once the gateway connects, without being rebuilt.
        await(() -> status(cloud).equals("Gateway: Connected"));
    }

    @Test
    public void commandOnGetTopicReachesMeshAndCloudScreen() throws Exception {
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        connectGateway();
        client.publish(GET, COMMAND.getBytes(), 0, false);
        assertTrue(nextWritten().matches(FRAME));
        ListView list = cloud.findViewById(R.id.listview_command);
        // Row 0 of the command list is the command just received, shown as its action and quoted
        // params.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("setHighBright: \"50\"", ((TextView) row.findViewById(R.id.operation)).getText().toString());
    }

    @Test
    public void lampHeartbeatFromMeshIsPublished() throws Exception {
        connectGateway();
        receiveHeartbeats();
        await(() -> !published.isEmpty());
        assertTrue(published.get(0), published.get(0).matches("/sys/pk/dn/thing/event/heartbeat/post \\{.*"
                + "\"method\":\"thing.event.heartbeat.post\".*\"device_name\":\"dn\".*"));
    }

    @Test
    public void gatewayReconnectsAfterBrokerRestart() throws Exception {
        List<MqttHandler.Status> statuses = new CopyOnWriteArrayList<>();
        connectGateway();
        // The listener is added after connecting, so statuses holds only the changes caused by
        // stopping and restarting the broker.
        app.addGatewayStatusListener(statuses::add);
        stopBroker();
        await(() -> statuses.contains(MqttHandler.Status.Reconnecting));
        startBroker();
        // Advancing the looper clock by the reconnect interval fires the scheduled retry now
        // instead of after real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MqttManager.RECONNECT_INTERVAL));
        await(() -> MqttManager.getMqttStatus() == MqttHandler.Status.Connected);
        // The earlier watching client lost its connection to the stopped broker, so a new one
        // subscribes.
        watchReports();
        client.publish(GET, COMMAND.getBytes(), 0, false);
        assertTrue(nextWritten().matches(FRAME));
        receiveHeartbeats();
        await(() -> !published.isEmpty());
    }

    @Test
    public void invalidConfigIsRefused() {
        // A config without a server address or port, and text that is not JSON, both return false.
        assertFalse(MqttManager.importMqttConfigFromString("{\"ProductKey\":\"pk\",\"DeviceName\":\"dn\",\"UserName\":\"user\"}"));
        assertFalse(MqttManager.importMqttConfigFromString("{"));
        shadowOf(Looper.getMainLooper()).idle();
        // A refused config leaves nothing saved and the gateway disconnected.
        assertFalse(app.getSharedPreferences(MqttManager.MQTT_MANAGER, 0).contains("productKey"));
        assertEquals(MqttHandler.Status.Disconnected, MqttManager.getMqttStatus());
    }

    @Test
    public void lampCommandJsonIntentRunsCommand() throws Exception {
        // LampService knows the LampCommand provider once the gateway has started.
        connectGateway();
        // The intent carries the same JSON as the MQTT command and must produce the same mesh
        // frame.
        app.startService(new Intent("LampCommand.JSON").setClass(app, LampService.class).putExtra("JSON", COMMAND));
        assertTrue(nextWritten().matches(FRAME));
    }

    @Test
    public void ntpServerIsKeptWithSavedConfig() {
        MqttManager.mqttConfigProvider.setNtpServer("127.0.0.1");
        MqttManager.saveMqttConfig();
        // Clearing the field in memory shows that the value read afterwards comes from the saved
        // config.
        MqttManager.mqttConfigProvider.setNtpServer(null);
        MqttManager.loadMqttConfig();
        assertEquals("127.0.0.1", MqttManager.mqttConfigProvider.getNtpServer());
    }
}
