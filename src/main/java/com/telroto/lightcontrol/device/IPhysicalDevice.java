/*
 * Raw device contract that DeviceReader and DeviceWriter drive from their own threads through read
 * and write.
 */
package com.telroto.lightcontrol.device;

public interface IPhysicalDevice {
    int open(IDeviceConfig config);
    //return bytes written.
    int write(byte[] buffer, int bytes);
    int read(byte[] buffer, int maxSize);
    void close();
    boolean isReady();
}
