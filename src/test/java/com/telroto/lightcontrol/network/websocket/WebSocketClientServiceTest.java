/*
 * Drives remote control over a local RelayServer. setUp starts the relay on a free port and builds
 * the peer service. tearDown closes the app's remote service, disconnects the peer and stops the
 * relay. open fills in and clicks the remote-control screen, and connectToApp and appConnects set
 * up the two role pairings. await idles the main looper while it polls, so posted status changes
 * reach the screen. Some checks read private relay and service fields through reflection.
 */
package com.telroto.lightcontrol.network.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService.IRemoteDeviceListener.Status;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.toolbox.remoteControl.RemoteControlActivity;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * The app, set up on its remote-control screen as a user would, and a second client (the peer)
 * joined through the replacement relay on 127.0.0.1. The app is the device (the box) except where
 * the user's side must be the app's own: decoding into LampManager and showing a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientServiceTest {
    final LightControlApplication app = (LightControlApplication) RuntimeEnvironment.getApplication();
    RelayServer relay;
    String url;
    WebSocketClientService peer;
    RemoteControlActivity screen;

    @Before
    public void setUp() throws Exception {
        relay = new RelayServer(0);
        // start returns the port the relay bound, which goes into the ws URL both sides use.
        url = "ws://127.0.0.1:" + relay.start();
        // create runs the service's onCreate without binding or starting it.
        peer = Robolectric.buildService(WebSocketClientService.class).create().get();
    }

    @After
    public void tearDown() {
        app.closeRemoteDeviceService();
        peer.disconnect();
        relay.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round so the service's
        // posted callbacks run.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean status(int stringId) {
        // Compares the status text with a string resource, so the check follows the app's own
        // wording.
        return shown(R.id.tv_status).equals(app.getString(stringId));
    }

    /**
     * Fills the remote-control screen and presses open. As a user the app dials the peer's id.
     */
    void open(boolean remoteDevice, String secret) {
        screen = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        ((ToggleButton) screen.findViewById(R.id.control_remote)).setChecked(remoteDevice);
        // Only user mode needs a target: the peer's unique id goes into the device name field.
        if (!remoteDevice)
            ((TextView) screen.findViewById(R.id.et_device_name)).setText(NetworkHelper.getUniqueId(peer));
        ((TextView) screen.findViewById(R.id.et_url)).setText(url);
        ((TextView) screen.findViewById(R.id.et_device_secret)).setText(secret);
        // The click starts the connection with the values just filled in.
        screen.findViewById(R.id.btn_open_connection).performClick();
    }

    /**
     * OkHttp writes the register packet after Registered is reported; a user dialling before the
     * relay has taken it would get "no device".
     */
    boolean relayHasDevice() {
        // A nonempty devices map shows that the relay has processed a register.
        return !((Map<?, ?>) ReflectionHelpers.getField(relay, "devices")).isEmpty();
    }

    /**
     * The app registers as the device; the peer connects to the id the screen shows.
     */
    void connectToApp() throws InterruptedException {
        open(true, "secret");
        // Waits for both conditions, so the peer never dials before the relay knows the device.
        await(() -> status(R.string.registered) && relayHasDevice());
        // The peer dials the id that the app's screen shows as its device name.
        peer.connect(url, shown(R.id.et_device_name), "secret");
        // Both sides must report connected before the test goes on.
        await(() -> status(R.string.connected) && peer.getStatus() == Status.Connected);
    }

    /**
     * The peer registers as the device; the app connects as the user with the secret given.
     */
    void appConnects(String secret) throws InterruptedException {
        peer.register(url, "secret");
        await(() -> peer.getStatus() == Status.Registered && relayHasDevice());
        // The app's screen opens only after the relay holds the peer's registration.
        open(false, secret);
    }

    @Test
    public void userWithRightSecretConnects() throws Exception {
        connectToApp();
        assertTrue(peer.isConnected());
        // Once connected, the screen enables sending a scene.
        assertTrue(screen.findViewById(R.id.btn_send_scene).isEnabled());
    }

    @Test
    public void userFrameReachesDeviceWriter() throws Exception {
        connectToApp();
        // The recorder is attached after connecting and records each frame written to the device;
        // the peer's frame must appear among them.
        List<byte[]> written = FrameRecorder.attach().frames();
        byte[] frame = CRC.getBytes("47 53 10 02 4E 01 E0");
        peer.sendData(frame);
        await(() -> written.stream().anyMatch(buffer -> Arrays.equals(frame, buffer)));
    }

    @Test
    public void deviceFrameReachesUserLampManager() throws Exception {
        appConnects("secret");
        // Here the app is the user side, so frames the peer sends reach the app's own LampManager.
        await(() -> status(R.string.connected) && peer.isConnected());
        // A heartbeat (operation 2) from a lamp not seen before, handed on as the device app's
        // onBuffer hands on each frame its mesh received.
        byte[] frame = CRC.getBytes("47 53 12 11 00 0A 0B 0C 0D 0E 0F 80 01 00 05 FF FF 00 01 02 01 00");
        // The trailing placeholder byte is replaced by the real checksum.
        frame[frame.length - 1] = CRC.checksum(frame);
        peer.sendData(frame);
        // A lamp must appear whose uuid equals the six bytes 0A to 0F carried in the frame.
        await(() -> LampManager.getLamps().stream().anyMatch(lamp ->
                Arrays.equals(CRC.getBytes("0A 0B 0C 0D 0E 0F"), lamp.getAddress().getUuid())));
    }

    @Test
    public void sceneFileOpensScenePromptOnDevice() throws Exception {
        connectToApp();
        // A .gsc file sent by the peer makes the device side ask before opening the scene.
        peer.sendFile("hall.gsc", "{\"scenes\":[]}");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_open_scene), prompt.getContentView().getText().toString());
    }

    @Test
    public void storedUserModeOpensWithTheSavedDeviceNameEditable() {
        // The last argument false stores user mode; the screen must then show the saved name, keep
        // it editable and enable the alias field.
        app.setWebSocketConfig("key", "hall", "secret", false);
        screen = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        assertEquals("hall", shown(R.id.et_device_name));
        // A non-null key listener means the field accepts typing.
        assertNotNull(((TextView) screen.findViewById(R.id.et_device_name)).getKeyListener());
        assertTrue(screen.findViewById(R.id.et_device_alias).isEnabled());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        appConnects("wrong");
        ListView log = screen.findViewById(R.id.listview_command);
        // The refusal shows up as a log row, and the status returns to disconnected.
        await(() -> log.getCount() > 0 && status(R.string.disconnected));
        TextView row = log.getAdapter().getView(0, null, log).findViewById(R.id.operation);
        assertEquals(app.getString(R.string.remote_unauthorized), row.getText().toString());
        assertFalse(peer.isConnected());
    }

    @Test
    public void relayUrlIsSavedAndLoadedAtStart() throws Exception {
        open(true, "secret");
        await(() -> status(R.string.registered));
        // A fresh process: a new app over the same storage loads the config as its onCreate does.
        LightControlApplication restarted = new LightControlApplication();
        // attachBaseContext is protected in ContextWrapper, hence the reflective call; it gives
        // the new app the same preference storage.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        // loadWebSocketConfig returns true when it found a saved config.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(restarted, "loadWebSocketConfig"));
        assertEquals(url, restarted.getWebSocketConfig().getUrl());
    }

    @Test
    public void storedDeviceModeKeepsTheSavedLocalName() {
        app.setWebSocketConfig("key", "hall", "secret", true);
        // The screen is paused after setup; the stored device name must survive this, and
        // switching to user mode must show it.
        screen = Robolectric.buildActivity(RemoteControlActivity.class).setup().pause().get();
        assertEquals("hall", app.getWebSocketConfig().getDeviceName());
        ((ToggleButton) screen.findViewById(R.id.control_remote)).setChecked(false);
        assertEquals("hall", shown(R.id.et_device_name));
    }

    /**
     * A proxy for okhttp3.WebSocket whose methods do nothing; boolean and long methods get false
     * and 0, because a null return for a primitive type would throw.
     */
    static okhttp3.WebSocket fakeSocket() {
        return (okhttp3.WebSocket) java.lang.reflect.Proxy.newProxyInstance(WebSocketClientServiceTest.class.getClassLoader(),
                new Class<?>[]{okhttp3.WebSocket.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                        : m.getReturnType() == long.class ? (Object) 0L : null);
    }

    @Test
    public void lateCloseOfAnOldSocketKeepsTheCurrentOne() throws Exception {
        peer.register(url, "secret");
        await(() -> peer.getStatus() == Status.Registered && relayHasDevice());
        Object current = ReflectionHelpers.getField(peer, "webSocket");
        okhttp3.WebSocket old = fakeSocket();
        // Close events come from a socket that is not the current one; afterwards the current
        // socket, the single relay client and the Registered status must all remain.
        peer.webSocketListener.onClosing(old, 1000, "");
        peer.webSocketListener.onClosed(old, 1000, "");
        // Advances looper time by three seconds so any delayed reconnect runs, then a real sleep
        // gives network threads time before a final idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current == ReflectionHelpers.getField(peer, "webSocket"));
        // A single client at the relay shows that no second connection was made.
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(relay, "clients")).size());
        assertEquals(Status.Registered, peer.getStatus());
    }

    @Test
    public void closedSocketIsNotConnected() throws Exception {
        connectToApp();
        okhttp3.WebSocket current = ReflectionHelpers.getField(peer, "webSocket");
        // Calling onClosed for the current socket alone is enough to make isConnected return
        // false.
        peer.webSocketListener.onClosed(current, 1000, "");
        assertFalse(peer.isConnected());
    }
}
