/*
 * Buffered input contract; in DeviceReader, peek copies without consuming, while get copies and
 * consumes, both up to maxSize.
 */
package com.telroto.lightcontrol.device;

public interface IDeviceReader {
    int peek(byte[] buffer, int maxSize);
    int get(byte[] buffer, int maxSize);
    void setDataAvailableListener(IDataAvailableListener listener);
}
