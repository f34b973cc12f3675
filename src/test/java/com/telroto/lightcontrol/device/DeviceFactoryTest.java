/*
 * Tests how a serial link is opened, wired through DeviceFactory.Device, its DeviceReader and a
 * CommandReader, and released, and how opening fails when no port exists. configAt wraps a File as
 * a SerialDeviceConfig, so a temporary file can take the place of a port. The errors and opened
 * lists collect what the error and open-state callbacks report. JUnit makes a new test instance
 * for each method, so both lists start empty in every test.
 */
package com.telroto.lightcontrol.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.telroto.lightcontrol.command.CommandReader;
import com.telroto.lightcontrol.device.serial.SerialDeviceConfig;
import com.telroto.lightcontrol.device.serial.SerialPortDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the error codes passed to each error-listener lambda; each test expects it to be empty
     * or to hold exactly one ERROR_NO_DEVICE.
     */
    final List<Integer> errors = new ArrayList<>();
    final List<Boolean> opened = new ArrayList<>();

    /**
     * Only getPath is overridden, so every other setting keeps the SerialDeviceConfig default.
     */
    static SerialDeviceConfig configAt(File file) {
        return new SerialDeviceConfig() {
            @Override
            public File getPath() {
                return file;
            }
        };
    }

    // A plain file stands in for the port: its bytes are read as received, writes are appended.
    @Test(timeout = 20000)
    public void serialLinkReadsFramesWritesQueuedDataAndReleases() throws Exception {
        // The reply carries three payload bytes, so it is 4 + 3 + 1 = 8 bytes long; the request
        // carries one, giving 6.
        byte[] reply = DeviceReaderTest.frame(0x01, 1, 2, 3);
        byte[] request = DeviceReaderTest.frame(0x00, 9);
        File port = folder.newFile("ttyS5");
        Files.write(port.toPath(), reply);
        SerialPortDevice serial = new SerialPortDevice((e, d) -> errors.add(e));
        // open returns 0 on success; the missing-file test below shows -1 on failure.
        assertEquals(0, serial.open(configAt(port)));

        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        CommandReader commandReader = new CommandReader();
        // Whole frames go into a blocking queue so the test thread can wait up to five seconds for
        // one instead of assuming it has already arrived.
        commandReader.setCommandBufferAvailableListener(frames::add);
        DeviceFactory.Device device = new DeviceFactory.Device();
        // The listener is set before attach so the first bytes read from the port already have a
        // consumer.
        device.getDeviceReader().setDataAvailableListener(commandReader);
        device.attach(serial);
        assertTrue(device.isOpened());

        assertArrayEquals(reply, frames.poll(5, TimeUnit.SECONDS));
        device.write(request);
        // Writes land in the file after the reply bytes; the loop polls the length until both fit
        // (8 + 6 = 14 bytes here) or five seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (port.length() < reply.length + request.length && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        byte[] content = Files.readAllBytes(port.toPath());
        // Only the bytes past the reply are compared, which shows the request was appended and did
        // not overwrite the start.
        assertArrayEquals(request, Arrays.copyOfRange(content, reply.length, content.length));

        device.release();
        assertFalse(device.isOpened());
        // errors is checked last, so an error raised during release also fails the test.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void missingPortFileFailsOpenWithNoDeviceError() {
        SerialPortDevice serial = new SerialPortDevice((e, d) -> errors.add(e));
        // A path that does not exist gives -1 and exactly one ERROR_NO_DEVICE report.
        assertEquals(-1, serial.open(configAt(new File(folder.getRoot(), "missing"))));
        assertEquals(Arrays.asList(IDeviceErrorListener.ERROR_NO_DEVICE), errors);
    }

    @Test
    public void withoutSerialPortTheUsbPathReportsNoDevice() {
        // Skipped where the default serial device file exists, since createDevice would then open
        // it and not take the USB path.
        assumeFalse(new File(SerialDeviceConfig.DEFAULT_DEVICE_FILE).exists());
        IDevice device = DeviceFactory.createDevice(RuntimeEnvironment.getApplication(),
                new SerialDeviceConfig(), (e, d) -> errors.add(e), new CommandReader(), opened::add);

        assertEquals(Arrays.asList(IDeviceErrorListener.ERROR_NO_DEVICE), errors);
        // The open-state listener is called once, with false.
        assertEquals(Arrays.asList(false), opened);
        assertFalse(device.isOpened());
        // write and release on the device that never opened must return without throwing.
        device.write(new byte[]{1});
        device.release();
    }
}
