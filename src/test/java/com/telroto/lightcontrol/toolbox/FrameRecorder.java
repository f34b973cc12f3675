package com.telroto.lightcontrol.toolbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.device.IDeviceWriter;
import com.telroto.lightcontrol.entity.Lamp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device writer of the tool-box screen tests: attached to the app's CommandFactory as the
 * app's initDevice attaches its device, it records each frame written to the mesh.
 */
public class FrameRecorder implements IDevice {
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    public static FrameRecorder attach() {
        FrameRecorder recorder = new FrameRecorder();
        CommandFactory.getInstance().attachDevice(recorder);
        return recorder;
    }

    /**
     * Detaches the recorder and restores what the screens change in LampManager's static state:
     * the send address (all), the network (0) and the node type (lamp).
     */
    public void detach() {
        CommandFactory.getInstance().attachDevice(null);
        LampManager.setSendAddress(65535);
        LampManager.setNetworkAddress(0);
        LampManager.setNodeType(1);
    }

    /**
     * The raw frames recorded so far (live: taking one out removes it).
     */
    public List<byte[]> frames() {
        return frames;
    }

    /**
     * A lamp the mesh has reported: uuid 00000000 00nn, network 1, the group and node given.
     */
    public static Lamp lamp(int uuid, int group, int node, int nodeType) {
        LampAddress address = new LampAddress();
        address.setUuid(new byte[]{0, 0, 0, 0, 0, (byte) uuid});
        address.setNid(1);
        address.setGrp(group);
        address.setSrc(node);
        Lamp lamp = LampManager.getLamp(address);
        lamp.getInfo().setType(nodeType);
        return lamp;
    }

    /**
     * Runs the main looper (LampManager's 50 ms queue poll sends one command per reply or
     * 300 ms timeout) until {@code count} frames were written, then a little longer to catch
     * extra ones. Each frame is given in hex from its destination on, checksum dropped:
     * dst, nid, opcode, [dpid,] payload, e.g. "00420001bc068005".
     */
    public List<String> await(int count) {
        long end = System.currentTimeMillis() + 5000;
        long settle = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settle)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (frames.size() >= count && settle == Long.MAX_VALUE) {
                settle = System.currentTimeMillis() + 400;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<String> bodies = new ArrayList<>();
        for (byte[] frame : frames) {
            StringBuilder text = new StringBuilder();
            for (int i = 15; i < frame.length - 1; i++) text.append(String.format("%02x", frame[i]));
            bodies.add(text.toString());
        }
        frames.clear();
        return bodies;
    }

    /**
     * Expected frames may be spaced for reading; spaces are ignored.
     */
    public void assertFrames(String... expected) {
        List<String> frames = new ArrayList<>();
        for (String frame : expected) frames.add(frame.replace(" ", ""));
        assertEquals(frames, await(expected.length));
    }

    @Override
    public IDeviceWriter getDeviceWriter() {
        return frames::add;
    }

    @Override
    public IDeviceReader getDeviceReader() {
        return null;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isOpened() {
        return true;
    }
}
