package com.telroto.lightcontrol.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telroto.lightcontrol.command.annotation.CommandPart;

import org.junit.Test;

import java.util.Arrays;

public class CommandFactoryTest {

    public static class Bits {
        @CommandPart(type = CommandPart.Type.BIT_ARRAY, length = 3)
        int[] bits = new int[3];

        public int[] getBits() {
            return bits;
        }

        public void setBits(int[] bits) {
            this.bits = bits;
        }
    }

    // A bit array ends after the byte holding its last bit, wherever it starts.
    @Test
    public void bitArrayEndsAfterItsByte() throws Exception {
        Bits bits = new Bits();
        byte[] buffer = new byte[12];
        buffer[10] = 0b101;
        assertEquals(11, CommandFactory.parse(bits, buffer, 10, buffer.length));
        assertArrayEquals(new int[]{1, 0, 1}, bits.getBits());
    }

    // The checksum covers the whole payload also when its length byte reads negative (>= 128).
    @Test
    public void longFrameChecksumCoversThePayload() {
        byte[] payload = new byte[130];
        Arrays.fill(payload, (byte) 1);
        byte[] frame = new CommandBuilder(new DeviceCommand<>(0x10, new ArrayEntity(payload))).getBytes();
        assertEquals((byte) 0x82, frame[3]);
        // ~(0x10 + 0x82 + 130 * 1 = 0x114, folded to 0x15)
        assertEquals((byte) 0xea, frame[frame.length - 1]);
    }
}
