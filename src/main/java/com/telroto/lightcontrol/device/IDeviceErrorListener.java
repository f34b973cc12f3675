/*
 * Error callback with eight integer codes. SerialPortDevice reports NO_DEVICE, CONFIG, READ and
 * WRITE through onError, each with a description.
 */
package com.telroto.lightcontrol.device;

public interface IDeviceErrorListener {
    int ERROR_NO_USB_HOST = 1;
    int ERROR_NO_PERMISSION = 2;
    int ERROR_NO_DEVICE = 3;
    int ERROR_INITIALIZE = 4;
    int ERROR_CONFIG = 5;
    int ERROR_READ = 6;
    int ERROR_WRITE = 7;
    int ERROR_WRONG_DEVICE = 8;

    void onError(int error, String description);
}
