/*
 * Splits the incoming device byte stream into frames made of a four-byte header, a payload whose
 * length sits in header byte 3, and one trailing checksum byte, then hands each checked frame to a
 * listener. After a failed header check onDataAvailable drops one byte and tries again, and after
 * a checksum mismatch it drops two. It stops when the next frame is not fully available.
 * UniquePool filters repeated receive frames before they are delivered.
 */
package com.telroto.lightcontrol.command;

import android.util.Log;

import com.telroto.lightcontrol.device.IDataAvailableListener;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.utils.CRC;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CommandReader implements IDataAvailableListener {

    /**
     * Sized for the largest frame: a 4-byte header, up to 255 payload bytes because the length is
     * one unsigned byte, and 1 checksum byte.
     */
    byte[] buffer = new byte[4 + 255 + 1];
    UniquePool pool = new UniquePool();

    public void setCommandBufferAvailableListener(ICommandBufferAvailableListener commandBufferAvailableListener) {
        this.commandBufferAvailableListener = commandBufferAvailableListener;
    }

    ICommandBufferAvailableListener commandBufferAvailableListener;

    @Override
    public void onDataAvailable(IDeviceReader deviceReader, int length) {
        // Bytes leave the reader only through get, and length falls only alongside those calls, so
        // it always counts what is still unread.
        while (length >= 4) {
            deviceReader.peek(buffer, 4);
            if (CommandHeader.check(buffer)) {
                // Masking gives a range of 0 to 255, so 0x0A means a 10-byte payload and a 15-byte
                // frame.
                int packetSize = buffer[3] & 0xff;
                int bufferSize = 4 + packetSize + 1;
                // An incomplete frame stays unread and is parsed again when more data arrives.
                if (length < bufferSize)
                    break;
                deviceReader.peek(buffer, bufferSize);
                if (buffer[bufferSize - 1] == CRC.checksum(buffer)) {
                    deviceReader.get(buffer, bufferSize);
                    // The copy gives the listener and the pool their own frame, because buffer is
                    // reused for the next one.
                    byte[] readBuffer = Arrays.copyOf(buffer, bufferSize);
                    if (!pool.checkSame(readBuffer)) {
                        if (commandBufferAvailableListener != null) {
                            // A listener failure is only logged, so the frame still counts as
                            // consumed and the loop goes on.
                            try {
                                commandBufferAvailableListener.onCommandBuffer(readBuffer);
                            } catch (Exception ex) {
                                Log.e("CommandReader", "parse", ex);
                            }
                        }
                    }
                    length -= bufferSize;
                } else {
                    Log.e("CommandReader", "crc");
                    deviceReader.get(buffer, 2);
                    length -= 2;
                }
            } else {
                deviceReader.get(buffer, 1);
                length--;
                Log.e("CommandReader", "skip");
            }
        }
    }
    static class UniquePool{

        private final Map<Date, byte[]> receivedPool = new TreeMap<>();

        /**
         * Compares bytes from index 5 up to but not including the final checksum byte and skips
         * index 12, so frames that differ only there count as equal.
         */
        private static boolean isSameData(byte[] leftBuffer, byte[] rightBuffer){
            if (leftBuffer.length!= rightBuffer.length)
                return false;
            int offset = 5;
            for (int i = offset; i < leftBuffer.length -1 ; i ++){
                if (i==12)
                    continue;
                if (leftBuffer[i] != rightBuffer[i]){
                    return false;
                }
            }
            return true;
        }

        // Received packets that repeat one seen within the last second count as duplicates
        boolean checkSame(byte[] buffer) {
            int commandCode = buffer[2];
            boolean found = false;
            // Only receive frames are tracked, and every other code returns false and is
            // delivered.
            switch (commandCode) {
                case ICommand.DeviceCommandCode.UART_CMD_CODE_RECV:
                    Date now = new Date();
                    Date limit = new Date(now.getTime() - 1000);
                    // Entries older than one second are pruned during the scan. A match removes
                    // the older entry, and the new frame is then stored under the current time.
                    Iterator<Map.Entry<Date, byte[]>> iterator = receivedPool.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Date, byte[]> next = iterator.next();
                        if (next.getKey().before(limit)) {
                            iterator.remove();
                        } else if (isSameData(buffer, next.getValue())){
                            Log.e("CommandReader", "duplicate");
                            iterator.remove();
                            found = true;
                            break;
                        }
                    }
                    receivedPool.put(now, buffer);
                    break;
                default:
                    break;
            }
            return found;
        }

    }

}
