package com.telroto.lightcontrol.device;

public interface IDataAvailableListener {
    /**
     * Called on the reader thread. length is the reader's unread count.
     */
    void onDataAvailable(IDeviceReader device, int length);
}
