/*
 * Device handle exposing a writer and a reader; write() only queues the buffer on the writer.
 */
package com.telroto.lightcontrol.device;

public interface IDevice {

    default void write(byte[] buffer) {
        getDeviceWriter().add(buffer);
    }

    IDeviceWriter getDeviceWriter();
    IDeviceReader getDeviceReader();
    void release();
    boolean isOpened();
}
