/*
 * Wraps a SerialPort from android.serialport as an IPhysicalDevice for the device-file path that
 * DeviceFactory chooses. open() builds the port from a SerialDeviceConfig, and read and write go
 * straight to the port's streams. An IOException becomes a reported error plus a neutral return
 * value. Every failure is logged and passed to the error listener given at construction.
 */
package com.telroto.lightcontrol.device.serial;

import android.serialport.SerialPort;
import android.util.Log;

import com.telroto.lightcontrol.device.IDeviceConfig;
import com.telroto.lightcontrol.device.IDeviceErrorListener;
import com.telroto.lightcontrol.device.IPhysicalDevice;

import java.io.File;
import java.io.IOException;

public class SerialPortDevice implements IPhysicalDevice {

    private static final String TAG = "SerialPort";
    SerialPort serialPort;

    /**
     * Checks only the default device file, whatever path a config names.
     */
    public static boolean isSerialPortAvailable() {
        // /dev/ttyS5 作为serial的默认选项.
        File file = new File(SerialDeviceConfig.DEFAULT_DEVICE_FILE);
        return file.exists();
    }

    private final IDeviceErrorListener listener;

    /**
     * listener is dereferenced without a check, so it must be non-null before any failure is
     * reported.
     */
    private void reportError(int error, String description) {
        Log.e(TAG, description);
        listener.onError(error, description);
    }

    public SerialPortDevice(IDeviceErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public int open(IDeviceConfig config) {
        // Sets the su binary path for SerialPort before every open attempt.
        SerialPort.setSuPath("/system/xbin/su");
        if (config instanceof SerialDeviceConfig) {
            SerialDeviceConfig serialConfig = (SerialDeviceConfig)config;
            try {
                serialPort = new SerialPort(
                        serialConfig.getPath(),
                        serialConfig.getBaudRate(),
                        serialConfig.getDataBits(),
                        serialConfig.getParity().getIntValue(),
                        serialConfig.getStopBits());
                // 0 means opened and -1 means failed; DeviceFactory attaches the device only on 0.
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                reportError(IDeviceErrorListener.ERROR_NO_DEVICE, "打开串口失败");
                return -1;
            }
        } else {
            reportError(IDeviceErrorListener.ERROR_CONFIG, "串口参数错误!");
            return -1;
        }
    }

    @Override
    public int write(byte[] buffer, int bytesToWrite) {
        try {
            serialPort.getOutputStream().write(buffer, 0, bytesToWrite);
            // Reports the full count on success, because the stream write either sends everything
            // or throws.
            return bytesToWrite;
        } catch (IOException e) {
            e.printStackTrace();
            reportError(IDeviceErrorListener.ERROR_WRITE, "写失败!");
            return 0;
        }
    }

    @Override
    public int read(byte[] buffer, int maxSize) {
        try {
            // Returns the stream's count, which can be -1 at end of stream; the reader thread
            // treats that like 0 and sleeps.
            return serialPort.getInputStream().read(buffer, 0, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
            reportError(IDeviceErrorListener.ERROR_READ, "读失败!");
            return 0;
        }
    }

    @Override
    public void close() {
        serialPort.tryClose();
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
