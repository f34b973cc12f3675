// Stand-in for android.serialport.SerialPort (the Android serial-port library, whose native part
// cannot load on this JVM): opens the device file's own streams, so a pseudo-terminal at that path
// gives real byte I/O. Line settings are not applied.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static String suPath = "/system/bin/su";

    private final FileInputStream fileInputStream;
    private final FileOutputStream fileOutputStream;
    private final InputStream inputStream;
    private volatile boolean closed;

    public static void setSuPath(String path) {
        suPath = path;
    }

    public SerialPort(File device, int baudrate, int dataBits, int parity, int stopBits)
            throws IOException {
        // FileNotFoundException (an IOException) when the file is missing or not accessible.
        // Output appends, so a plain file standing in for the port is not truncated.
        fileInputStream = new FileInputStream(device);
        try {
            fileOutputStream = new FileOutputStream(device, true);
        } catch (IOException e) {
            fileInputStream.close();
            throw e;
        }
        inputStream = new NonBlockingInputStream(this, fileInputStream);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return fileOutputStream;
    }

    public void tryClose() {
        closed = true;
        try {
            fileInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            fileOutputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads only what available() reports, returning 0 when nothing is waiting, so a reader
     * thread polling it never blocks for ever and can be joined after close.
     */
    private static class NonBlockingInputStream extends InputStream {
        private final FileInputStream in;

        private final SerialPort port;

        NonBlockingInputStream(SerialPort port, FileInputStream in) {
            this.port = port;
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // After tryClose the stream reads as ended rather than failing.
            if (port.closed) {
                return -1;
            }
            try {
                int available = in.available();
                if (available <= 0) {
                    return 0;
                }
                return in.read(b, off, Math.min(available, len));
            } catch (IOException e) {
                if (port.closed) {
                    return -1;
                }
                throw e;
            }
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
