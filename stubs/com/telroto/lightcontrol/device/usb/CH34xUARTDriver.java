// Stand-in for CH34xUARTDriver (the WCH CH34x USB-to-UART vendor driver): reports that no USB
// device is attached, so every open fails and reads and writes move nothing.
package com.telroto.lightcontrol.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CH34xUARTDriver {

    private final UsbManager usbManager;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String actionUsbPermission) {
        this.usbManager = usbManager;
    }

    public boolean UsbFeatureSupported() {
        return usbManager != null;
    }

    /**
     * 0: permitted and opened, -1: no device, other: permission requested. Always -1 here.
     */
    public int ResumeUsbPermission() {
        return -1;
    }

    public boolean isConnectedDevice(UsbDevice device) {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public int ResumeUsbList() {
        return -1;
    }

    public boolean UartInit() {
        return false;
    }

    public boolean SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return false;
    }

    public boolean SetTimeOut(int writeTimeout, int readTimeout) {
        return true;
    }

    public int WriteData(byte[] buffer, int length) {
        return -1;
    }

    public int ReadData(byte[] buffer, int length) {
        return 0;
    }

    public void CloseDevice() {
    }
}
