package com.telroto.lightcontrol.device.usb;

public interface IDeviceReadyListener {
    /**
     * Called once the USB device is present and permitted, from the constructor or from the
     * permission receiver.
     */
    void deviceReady(CH34xUARTDevice device);
}
