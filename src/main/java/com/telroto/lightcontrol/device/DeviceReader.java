/*
 * Collects bytes from a physical device on a background thread into a fixed 1 MiB buffer, which
 * consumers read with peek and get. The unread bytes sit between offset and length. put appends at
 * length, and get advances offset and slides the remainder to the front when it is small. put,
 * peek and get all synchronize on the reader, so the polling thread and consumers never change
 * offset and length at the same time.
 */
package com.telroto.lightcontrol.device;

public class DeviceReader implements IDeviceReader {

    byte[] buffer;
    /**
     * Unread data is buffer[offset..length); left() gives its size.
     */
    int offset, length;
    Thread thread;
    IDataAvailableListener listener;
    IPhysicalDevice device;
    /**
     * Written by detach() and read by the polling thread through isAttached().
     */
    volatile boolean attached;

    public DeviceReader() {
        // 1M 内存缓存
        buffer = new byte[1024 * 1024];
        offset = 0;
        length = 0;
        attached = false;
    }

    int left() {
        return length - offset;
    }

    synchronized boolean isAttached() {
        return attached;
    }

    public void attach(final IPhysicalDevice device) {
        this.device = device;
        attached = true;
        thread = new Thread() {
            @Override
            public void run() {
                byte[] data = new byte[65536];
                while (isAttached()) {
                    // Reads up to 64 KiB per pass. Zero or negative results lead to a 10 ms sleep
                    // instead of a put; this includes the 0 that SerialPortDevice returns on an
                    // IOException.
                    int size = device.read(data, 65536);
                    if (size > 0)
                        DeviceReader.this.put(data, size);
                    else {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        thread.start();
    }

    public IPhysicalDevice detach() {
        // Clearing the flag ends the loop after its current read or sleep, and join() waits for
        // that, so no put happens after detach returns.
        attached = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        IPhysicalDevice device = this.device;
        this.device = null;
        return device;
    }

    synchronized void put(byte[] data, int size) {
        // Only the space after length counts here; bytes already consumed before offset are
        // reclaimed only by get's compaction. Going past 1048576 bytes throws this Error on the
        // polling thread.
        if (length + size > buffer.length) {
            throw new Error("太多数据未处理");
        }
        System.arraycopy(data, 0, buffer, length, size);
        length += size;

        if (listener != null) {
            // Runs on the reader thread with the lock held, and receives the unread count, not the
            // size just added.
            listener.onDataAvailable(this, left());
        }
    }

    @Override
    public void setDataAvailableListener(IDataAvailableListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int peek(byte[] buffer, int size) {
        int curSize = left();
        if (size > curSize) {
            size = curSize;
        }
        // Copies without moving offset, so the same bytes come back from the next peek or get.
        System.arraycopy(this.buffer, offset, buffer, 0, size);
        return size;
    }

    @Override
    public synchronized int get(byte[] buffer, int size) {
        int curSize = left();
        if (size > curSize) {
            size = curSize;
        }

        //nothing to read.
        if (size == 0) {
            return 0;
        }

        System.arraycopy(this.buffer, offset, buffer, 0, size);
        offset += size;

        int restBytes = left();
        // Compacts only when the remainder is no larger than what was consumed, which bounds the
        // copy by the bytes already read. For example, with length 100, a get of 60 leaves 40 ≤
        // 60, so 40 bytes move to index 0 and length becomes 40. A get of 30 leaves 70 > 30, and
        // nothing moves.
        if (restBytes <= offset) {
            //copy rest data
            if (restBytes > 0)
                System.arraycopy(this.buffer, offset, this.buffer, 0, restBytes);
            length = restBytes;
            offset = 0;
        }
        return size;
    }
}
