/*
 * Output contract; DeviceWriter's add queues the buffer for its write thread and drops it when
 * stopped.
 */
package com.telroto.lightcontrol.device;

public interface IDeviceWriter {
    void add(byte[] buffer);
}
