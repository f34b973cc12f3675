package com.telroto.lightcontrol.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.device.IDataAvailableListener;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.Panel;
import com.telroto.lightcontrol.entity.PowerManagement;
import com.telroto.lightcontrol.entity.Scene;
import com.telroto.lightcontrol.network.Command;
import com.telroto.lightcontrol.network.CommandProcessorFactory;
import com.telroto.lightcontrol.ota.OtaService;
import com.telroto.lightcontrol.utils.CRC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lamp commands through LampManager's bindings, CommandBuilder, CommandReader and CommandFactory.
 * LampManager and its nested classes are instrumented so that Robolectric makes them public: on
 * the JVM the reflective getters of its package-private setters and anonymous entities are
 * otherwise refused (Android allows them). Entities stay uninstrumented, as instrumented methods
 * lose their parameter annotations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.telroto.lightcontrol.LampManager")
public class LampProtocolTest {

    // Header of a frame sent to lamp 0x0042 in network 1 from the host 0x01fe; "xx" is the seq.
    static final String TO_LAMP = "00 000000000000 80 xx 01fe 0042 0001";
    // Header of a frame received from the lamp with uuid 01..06.
    static final String FROM_LAMP = "00 010203040506 80 07 0042 01fe 0001";

    final List<byte[]> sent = new ArrayList<>();
    Lamp lamp;

    @Before
    public void setUp() {
        LampManager.resetLamps();
        LampManager.init(RuntimeEnvironment.getApplication(), (received, buffer) -> {
            if (!received) sent.add(buffer);
        });
        LampAddress address = new LampAddress();
        address.setUuid(hex("010203040506"));
        address.setNid(1);
        address.setSrc(0x42);
        lamp = LampManager.getLamp(address);
    }

    static byte[] hex(String text) {
        String s = text.replaceAll("[\\s|]", "").replace("xx", "00");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] frame(String text) {
        byte[] body = hex(text);
        byte[] frame = new byte[body.length + 1];
        System.arraycopy(body, 0, frame, 0, body.length);
        frame[body.length] = CRC.checksum(frame);
        return frame;
    }

    // The one frame sent since the last call, with the random seq (byte 12) cleared.
    byte[] sentFrame() {
        assertEquals(1, sent.size());
        byte[] frame = sent.remove(0);
        assertEquals(CRC.checksum(frame), frame[frame.length - 1]);
        frame[12] = 0;
        frame[frame.length - 1] = 0;
        return frame;
    }

    void assertSent(String expected) {
        byte[] want = hex(expected);
        assertArrayEquals(Arrays.copyOf(want, want.length + 1), sentFrame());
    }

    public static void receive(byte[] bytes) {
        IDeviceReader reader = new IDeviceReader() {
            int pos;

            @Override
            public int peek(byte[] buffer, int maxSize) {
                int size = Math.min(maxSize, bytes.length - pos);
                System.arraycopy(bytes, pos, buffer, 0, size);
                return size;
            }

            @Override
            public int get(byte[] buffer, int maxSize) {
                int size = peek(buffer, maxSize);
                pos += size;
                return size;
            }

            @Override
            public void setDataAvailableListener(IDataAvailableListener listener) {
            }
        };
        CommandFactory.getInstance().getCommandReader().onDataAvailable(reader, bytes.length);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lampCommandsEncodeToFrames() {
        Scene preset = lamp.getPreset()[3];
        preset.setControlMode(3);
        preset.setDelayMode(1);
        preset.setAmbientLightSensorControlMode(2);
        LampManager.copySceneToCurrent(lamp, 3);
        // SET 0x4c with the no-debug bit, dpid 0x10, then the scene; bits of byte 6: 3 | 1<<2 | 2<<3.
        assertSent("47 53 10 19" + TO_LAMP + "cc 10 | 03 ff 51 ff 14 14 17 00");

        LampManager.setLampFieldFromUserAndSend(lamp, "settings.controlMode", 1);
        assertSent("47 53 10 12" + TO_LAMP + "cc 12 | 01");

        LampManager.callLampMethod(lamp, "tag.addTag", 0x8005);
        assertSent("47 53 10 13" + TO_LAMP + "bc 06 | 80 05");
        assertEquals(0x8005, lamp.getTag().getTag(0));
    }

    @Test
    public void receivedFramesDecodeIntoTheLamp() {
        // Beacon (0x0a) from a new lamp to group c002 carrying InfoV2: lamp, version 5.0.3, ...
        receive(frame("47 53 12 1c 00 a1a2a3a4a5a6 80 05 0043 c002 0001 | 0a"
                + "01 | 05 00 03 00 00 | 01 00 01 02 8007"));
        LampAddress address = new LampAddress();
        address.setUuid(hex("a1a2a3a4a5a6"));
        Lamp beaconed = LampManager.getLamp(address);
        assertTrue(LampManager.isLampNew(beaconed));
        assertEquals(0xc002, beaconed.getAddress().getGrp());
        assertEquals(1, beaconed.getInfo().getType());
        assertEquals("5.0.3", beaconed.getInfo().getVersion().toString());
        assertEquals(OtaService.getOtaFileVersion("lamp_V5_0_3_1_ota.bin"), OtaService.getLampVersion(beaconed));
        assertEquals(0x8007, beaconed.getInfo().getHardwareName());

        // Settings status (0x4f, dpid 0x10).
        receive(frame("47 53 12 19" + FROM_LAMP + "4f 10 | 05 cc 40 80 14 15 0e 00"));
        Scene settings = lamp.getSettings();
        assertEquals(5, settings.getSceneNo());
        assertEquals(0xcc, settings.getHighBrightness());
        assertEquals(0x40, settings.getStandbyBrightness());
        assertEquals(0x80, settings.getCorrelatedColorTemperature());
        assertEquals(10, settings.getDelayTime().getValue());
        assertEquals(600, settings.getDelayTime2().getValue());
        assertEquals(2, settings.getControlMode());
        assertEquals(1, settings.getDelayMode());
        assertEquals(1, settings.getAmbientLightSensorControlMode());

        // Tag list (0x3f, dpid 0): switch, count, addresses.
        receive(frame("47 53 12 17" + FROM_LAMP + "3f 00 | 01 02 8001 8002"));
        assertEquals(2, lamp.getTag().getTagCount());
        assertEquals(0x8002, lamp.getTag().getTag(1));
    }

    @Test
    public void frameWithBadChecksumIsDropped() {
        byte[] frame = frame("47 53 12 12" + FROM_LAMP + "4f 11 | 09");
        frame[frame.length - 1]++;
        receive(frame);
        assertEquals(0, lamp.getSettings().getSceneNo());

        frame[frame.length - 1]--;
        receive(frame);
        assertEquals(9, lamp.getSettings().getSceneNo());
    }

    // Bit arrays are packed bitLength apart, one byte per eight, as the parser reads them.
    @Test
    public void panelBitArraysPackAsTheParserReads() throws Exception {
        Panel panel = lamp.getPanel();
        panel.setMessageMode(new int[]{1, 0, 1, 0, 0, 0, 0, 1});
        panel.setControlMode(new int[]{0, 1, 0, 0, 1, 0, 0, 0});
        panel.setPublishAddress(0x8003);
        panel.setSceneNumber(new int[]{1, 2, 3, 4, 5, 6, 7, 8});
        LampManager.sendLampField(lamp, "panel");
        byte[] frame = sentFrame();
        assertArrayEquals(hex("47 53 10 1d" + TO_LAMP + "d6 00 | 85 12 8003 0102030405060708 00"), frame);

        Panel parsed = new Panel();
        assertEquals(frame.length - 1, CommandFactory.parse(parsed, frame, 21, frame.length - 1));
        assertArrayEquals(panel.getMessageMode(), parsed.getMessageMode());
        assertArrayEquals(panel.getControlMode(), parsed.getControlMode());
    }

    // An enum goes out as its getValue(), not its position, and is read back from it.
    @Test
    public void enumTravelsAsItsValue() {
        LampManager.setLampFieldFromUserAndSend(lamp, "powerManagement.mode", PowerManagement.Mode.MONO);
        assertSent("47 53 10 12" + TO_LAMP + "cc 02 | 80");

        lamp.getPowerManagement().setMode(PowerManagement.Mode.CW_WW);
        receive(frame("47 53 12 15" + FROM_LAMP + "4f 00 | 3412 80 00"));
        assertEquals(PowerManagement.Mode.MONO, lamp.getPowerManagement().getMode());
        assertEquals(0x1234, lamp.getPowerManagement().getFrequency());
    }

    // Curtain shares (0x59, dpid 0) with the panel and wins: its settings encode and decode.
    @Test
    public void curtainSettingsEncodeAndDecode() {
        lamp.getCurtain().getSettings().setSceneNo(4);
        lamp.getCurtain().getSettings().setControlMode(2);
        LampManager.sendLampField(lamp, "curtain");
        assertSent("47 53 10 13" + TO_LAMP + "d6 00 | 04 02");

        receive(frame("47 53 12 13" + FROM_LAMP + "59 00 | 06 03"));
        assertEquals(6, lamp.getCurtain().getSettings().getSceneNo());
        assertEquals(3, lamp.getCurtain().getSettings().getControlMode());
    }

    // Type 0xff is no DPID: read signed it became -1, the factory's "no DPID" key.
    @Test
    public void heartbeatWithTypeFfIsHandled() {
        int type = lamp.getNodeType();
        receive(frame("47 53 12 11" + FROM_LAMP + "02 | ff"));
        assertEquals(type, lamp.getNodeType());
    }

    // Store copies the preset into the settings; editing the settings later leaves the preset.
    @Test
    public void storedPresetIsNotChangedByLaterEdits() {
        LampManager.copySceneToCurrent(lamp, 3);
        LampManager.setLampFieldFromUser(lamp, "settings.controlMode", 1);
        assertEquals(1, lamp.getSettings().getControlMode());
        assertEquals(0, lamp.getPreset()[3].getControlMode());
    }

    // A second lamp on lamp's node number is flagged; when it moves away, lamp keeps the number.
    @Test
    public void duplicateMovingAwayLeavesTheFirstLampAtItsAddress() {
        LampAddress address = new LampAddress();
        address.setUuid(hex("0a0b0c0d0e0f"));
        address.setNid(1);
        address.setGrp(0xc001);
        address.setSrc(0x42);
        Lamp other = LampManager.getLamp(address);
        assertTrue(LampManager.isDuplicateNode(other));

        // Beacon from the second lamp, now node 0x46.
        receive(frame("47 53 12 1c 00 0a0b0c0d0e0f 80 05 0046 c001 0001 | 0a"
                + "01 | 05 00 03 00 00 | 01 00 01 02 8007"));
        assertFalse(LampManager.isDuplicateNode(other));
        assertTrue(LampManager.containsAddress(1, 0x42));
        assertSame(lamp, LampManager.findLamp(1, 0x42));
    }

    // Selecting a lamp in another network announces it once and adds no lamp to the old network.
    @Test
    public void selectingALampInAnotherNetworkNotifiesOnce() {
        LampManager.setNetworkAddress(0);
        List<Lamp> selected = new ArrayList<>();
        LampManager.ICurrentLampListener listener = (current, old) -> selected.add(current);
        LampManager.addCurrentLampListener(listener);
        selected.clear();
        LampManager.setCurrentLamp(lamp);
        LampManager.removeCurrentLampListener(listener);
        assertEquals(1, selected.size());
        assertFalse(LampManager.containsAddress(0, 0x42));
        // Back to network 0 with no lamp selected, so later cases do not find lamp current.
        LampManager.setSendAddress(0xffff);
        LampManager.setNetworkAddress(0);
    }

    // noticeSyncEnable sets the sensor sync (dpid 2), not the sensor switch (dpid 1); lightSleep
    // sends control mode 2 as it is; alsSyncEnable and setAlsInterval set the ambient light
    // sensor's sync switch (dpid 3) and sync period (dpid 2, index 3 is 40); noticeInterval sets the
    // int trigger interval (dpid 3).
    @Test
    public void remoteCommandsSendTheirOwnField() {
        CommandProcessorFactory.registerLampCommandProcessors(RuntimeEnvironment.getApplication());
        Command command = new Command();
        command.setLampAddress(lamp.getAddress());
        command.setAction("noticeSyncEnable");
        CommandProcessorFactory.processCommand(command);
        assertSent("47 53 10 12" + TO_LAMP + "c4 02 | 01");
        command.setAction("lightSleep");
        CommandProcessorFactory.processCommand(command);
        assertSent("47 53 10 12" + TO_LAMP + "cc 12 | 02");
        command.setAction("alsSyncEnable");
        CommandProcessorFactory.processCommand(command);
        assertSent("47 53 10 12" + TO_LAMP + "d2 03 | 01");
        command.setAction("setAlsInterval");
        command.setParamsString("3");
        CommandProcessorFactory.processCommand(command);
        assertSent("47 53 10 12" + TO_LAMP + "d2 02 | 28");
        command.setAction("noticeInterval");
        command.setParamsString("5");
        CommandProcessorFactory.processCommand(command);
        assertSent("47 53 10 12" + TO_LAMP + "c4 03 | 05");
    }
}
