/*
 * Serial configuration pointing at a fixed device file, with baud rate, data bits, parity and stop
 * bits taken from ISerialDeviceConfig's defaults.
 */
package com.telroto.lightcontrol.device.serial;

import java.io.File;

public class SerialDeviceConfig implements ISerialDeviceConfig {
    public static final String DEFAULT_DEVICE_FILE = "/dev/ttyS5";
    String path;
    public SerialDeviceConfig() {
        path = DEFAULT_DEVICE_FILE;
    }

    public File getPath() {
        return new File(path);
    }

    @Override
    public boolean fromString(String s) {
        return false;
    }
}
