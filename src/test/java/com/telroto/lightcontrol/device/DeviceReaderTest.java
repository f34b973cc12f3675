/*
 * Checks that DeviceReader hands received bytes to a CommandReader so each frame is delivered
 * whole, both when it arrives in pieces after a stray byte and when it has the longest length the
 * header can state. frame builds the test frames: two fixed header bytes, a code, a payload
 * length, the payload and a final checksum; DeviceFactoryTest reuses it.
 */
package com.telroto.lightcontrol.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telroto.lightcontrol.command.CommandReader;
import com.telroto.lightcontrol.utils.CRC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceReaderTest {

    static byte[] frame(int code, int... payload) {
        // The size is 4 header bytes, then the payload, then 1 checksum byte; with 255 payload
        // bytes that is 260.
        byte[] frame = new byte[4 + payload.length + 1];
        frame[0] = 71;
        frame[1] = 83;
        frame[2] = (byte) code;
        // The length is cast to a byte, so callers keep payloads to 255 bytes or fewer.
        frame[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        // The checksum is taken over the array while its last byte is still zero, and is then
        // stored there.
        frame[frame.length - 1] = CRC.checksum(frame);
        return frame;
    }

    // After a skipped byte the unread count, not the buffer end, must reach the
    // CommandReader, or a frame still arriving is taken as whole and lost.
    @Test
    public void frameArrivingAfterSkippedByteIsDeliveredWhole() {
        byte[] frame = frame(0x01, 10, 20, 30, 40);
        List<byte[]> frames = new ArrayList<>();
        CommandReader commandReader = new CommandReader();
        commandReader.setCommandBufferAvailableListener(frames::add);
        DeviceReader reader = new DeviceReader();
        reader.setDataAvailableListener(commandReader);

        // first holds one leading zero byte, then all but the last two frame bytes; with a
        // four-byte payload that is 1 + 9 - 2 = 8 bytes.
        byte[] first = new byte[1 + frame.length - 2];
        System.arraycopy(frame, 0, first, 1, frame.length - 2);
        reader.put(first, first.length);
        reader.put(new byte[]{frame[frame.length - 2]}, 1);
        // With one byte still missing, no frame may be delivered yet.
        assertEquals(0, frames.size());
        reader.put(new byte[]{frame[frame.length - 1]}, 1);

        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    // A length byte of 0xff makes a 260-byte frame, which must fit the CommandReader's buffer.
    @Test
    public void longestFrameIsDelivered() {
        // new int[255] gives 255 zero payload bytes, so the length byte is 0xff.
        byte[] frame = frame(0x01, new int[255]);
        List<byte[]> frames = new ArrayList<>();
        CommandReader commandReader = new CommandReader();
        commandReader.setCommandBufferAvailableListener(frames::add);
        DeviceReader reader = new DeviceReader();
        reader.setDataAvailableListener(commandReader);

        reader.put(frame, frame.length);

        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }
}
