package com.telroto.lightcontrol.network.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.ICommandBufferListener;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.device.IDeviceWriter;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService.IRemoteDeviceListener.Status;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * A device-mode and a user-mode client joined through the replacement relay on 127.0.0.1, wired
 * to the mesh as LightControlApplication.startWebSocketService wires them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketClientServiceTest {
    RelayServer relay;
    String url;
    WebSocketClientService device;
    WebSocketClientService user;
    final List<String> userEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        relay = new RelayServer(0);
        url = "ws://127.0.0.1:" + relay.start();
        WebSocketClientService.registerDataPacketType();
        device = Robolectric.buildService(WebSocketClientService.class).create().get();
        user = Robolectric.buildService(WebSocketClientService.class).create().get();
        user.setRemoteDeviceListener((status, info) -> userEvents.add(status + ":" + info));
    }

    @After
    public void tearDown() {
        device.disconnect();
        user.disconnect();
        relay.stop();
        CommandFactory.getInstance().attachDevice(null);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void connect(String userSecret) throws InterruptedException {
        device.register(url, "secret");
        await(() -> device.getStatus() == Status.Registered);
        user.connect(url, NetworkHelper.getUniqueId(RuntimeEnvironment.getApplication()), userSecret);
    }

    static LightControlApplication attachedApp() {
        // LightControlApplication.onCreate reaches su, so the app is only attached, not created.
        LightControlApplication app = new LightControlApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        return app;
    }

    @Test
    public void relayUrlIsSavedAndLoaded() {
        attachedApp().setWebSocketServerUrl(url);
        LightControlApplication restarted = attachedApp();
        ReflectionHelpers.callInstanceMethod(restarted, "loadWebSocketConfig");
        assertEquals(url, restarted.getWebSocketConfig().getUrl());
    }

    @Test
    public void userWithRightSecretConnects() throws Exception {
        connect("secret");
        await(() -> user.getStatus() == Status.Connected && device.getStatus() == Status.Connected);
        assertTrue(user.isConnected() && device.isConnected());
    }

    @Test
    public void userFrameReachesDeviceWriter() throws Exception {
        List<byte[]> written = new CopyOnWriteArrayList<>();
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
        device.setCommandBufferListener(buffer -> CommandFactory.getInstance().sendData(buffer));
        connect("secret");
        await(() -> user.isConnected());
        byte[] frame = CRC.getBytes("47 53 10 02 4E 01 E0");
        user.sendData(frame);
        await(() -> !written.isEmpty());
        assertArrayEquals(frame, written.get(0));
    }

    @Test
    public void deviceFrameReachesUserLampManager() throws Exception {
        LampManager.init(RuntimeEnvironment.getApplication(), (ICommandBufferListener) null);
        CommandFactory.getInstance().setCommandBufferProvider(user);
        connect("secret");
        await(() -> user.isConnected() && device.isConnected());
        // A heartbeat (operation 2) from a lamp not seen before, received by the device's mesh.
        byte[] frame = CRC.getBytes("47 53 12 11 00 0A 0B 0C 0D 0E 0F 80 01 00 05 FF FF 00 01 02 01 00");
        frame[frame.length - 1] = CRC.checksum(frame);
        device.sendData(frame);
        await(() -> LampManager.getLamps().stream().anyMatch(
                lamp -> "0A0B0C0D0E0F".equals(lampUuid(lamp))));
    }

    static String lampUuid(Lamp lamp) {
        return CRC.getBufferText(lamp.getAddress().getUuid()).replace(" ", "");
    }

    @Test
    public void sceneFileReachesDevice() throws Exception {
        List<FileHelper.TextContent> files = new CopyOnWriteArrayList<>();
        device.setTextFileListener(files::add);
        connect("secret");
        await(() -> user.isConnected() && device.isConnected());
        user.sendFile("hall.gsc", "{\"scenes\":[]}");
        await(() -> !files.isEmpty());
        assertEquals("hall.gsc", files.get(0).getName());
        assertEquals("{\"scenes\":[]}", files.get(0).getContent());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        connect("wrong");
        await(() -> userEvents.contains("Failed:unauthorized"));
        await(() -> user.getStatus() == Status.Idle);
        assertTrue(!user.isConnected() && !device.isConnected());
    }
}
