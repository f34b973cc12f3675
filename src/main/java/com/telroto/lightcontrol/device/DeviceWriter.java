/*
 * Sends byte arrays to a physical device from one background thread fed by an unbounded queue.
 * add() enqueues while the writer is running. attach() starts the thread, and detach() stops it,
 * waits for it and discards anything still queued.
 */
package com.telroto.lightcontrol.device;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceWriter implements IDeviceWriter {
    BlockingQueue<byte[]> writeQueue;
    Thread writeThread;
    IPhysicalDevice device;
    
    boolean stopped;

    public DeviceWriter() {
        this.stopped = true;
        writeQueue = new LinkedBlockingQueue<>();
    }

    public void attach(final IPhysicalDevice device) {
        this.device = device;
        stopped = false;
        writeThread = new Thread() {
            @Override
            public void run() {
                while (!stopped) {
                    byte[] data;
                    try {
                        // The 10-second timeout lets the loop recheck stopped even when nothing is
                        // queued.
                        data = writeQueue.poll(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Empty arrays, like the one detach() offers, are skipped rather than written.
                    if (!stopped && data != null && data.length > 0) {
                        device.write(data, data.length);
                        Log.i("device", "written " + data.length);
                    }
                }
            }
        };

        writeThread.start();
    }

    public IPhysicalDevice detach() {
        stopped = true;
        // Wakes a thread blocked in poll() so it sees stopped without waiting out the timeout.
        writeQueue.offer(new byte[0]);
        if (writeThread != null) {
            try {
                writeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeThread = null;
        }
        // Buffers still queued at stop are dropped, not written.
        writeQueue.clear();
        IPhysicalDevice device = this.device;
        this.device = null;
        return device;
    }

    @Override
    public void add(byte[] buffer) {
        // Buffers added before attach or after detach are dropped.
        if (!stopped) {
            writeQueue.offer(buffer);
        }
    }
}
