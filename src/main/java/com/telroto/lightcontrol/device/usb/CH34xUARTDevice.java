/*
 * Wraps a CH34x USB-serial driver as a physical device, tracking usability in readyState through
 * broadcast receivers. The constructor checks USB host support and permission; an absent adapter
 * waits for an attach broadcast, a pending permission waits for its result, and either path calls
 * deviceReady on reaching state 1. open then initialises the UART and applies serial settings
 * before notifying the opened listener. Detaching the connected adapter closes everything and
 * re-arms the attach and detach receivers.
 */
package com.telroto.lightcontrol.device.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.telroto.lightcontrol.device.IDeviceConfig;
import com.telroto.lightcontrol.device.IDeviceErrorListener;
import com.telroto.lightcontrol.device.IDeviceOpenedListener;
import com.telroto.lightcontrol.device.IPhysicalDevice;
import com.telroto.lightcontrol.device.serial.SerialDeviceConfig;

public class CH34xUARTDevice implements IPhysicalDevice {
    private final static String ACTION_USB_PERMISSION = "com.telroto.USB_PERMISSION";
    private static final String TAG="CH34xUARTDevice";
    private final static int USB_NOT_SUPPORTED = 1;
    private final static int USB_NOT_PERMISSION = 2;
    private final static int USB_DEVICE_NOT_FOUND = 3;
    private final static int USB_CANNOT_OPEN = 4;
    private final static int USB_CANNOT_INITIALIZE = 5;
    private final static int USB_READ_ERROR = 6;
    private final static int USB_WRITE_ERROR = 7;

    private final CH34xUARTDriver driver;
    private final IDeviceErrorListener listener;
    private final Context context;
    private final IDeviceReadyListener readyListener;
    private final IDeviceOpenedListener deviceOpenedListener;
    /**
     * -2 means USB host unsupported, -1 no device, denied or closed, 0 awaiting the permission
     * broadcast, 1 ready; only 1 passes isReady.
     */
    private int readyState;

    /**
     * Receiver fields are initialised before this body runs, so they are non-null here; the detach
     * receiver is registered even when USB host is unsupported.
     */
    public CH34xUARTDevice(Context context, IDeviceErrorListener listener,IDeviceReadyListener readyListener,IDeviceOpenedListener deviceOpenedListener){
        this.deviceOpenedListener=deviceOpenedListener;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.context=context;
        this.listener = listener;
        this.readyListener=readyListener;
        driver = new CH34xUARTDriver(manager, context, ACTION_USB_PERMISSION);
        context.registerReceiver(disconnectionReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        if (!driver.UsbFeatureSupported()) {
            reportError(USB_NOT_SUPPORTED, "您的手机不支持USB HOST，请更换其他手机再试！");
            readyState = -2;
        } else {
            checkDevice(true);
        }
    }

    /**
     * A result of 0 notifies readiness at once, -1 is reported as device not found and arms the
     * attach receiver, any other value arms the permission receiver. isInit is false when called
     * after an attach, which suppresses a repeat not-found error.
     */
    private void checkDevice(boolean isInit) {
        int result = driver.ResumeUsbPermission();
        if (result == 0) {
            readyState = 1;
            readyListener.deviceReady(this);
        } else if (result == -1) {
            if (isInit)
                reportError(USB_DEVICE_NOT_FOUND, "打开USB串口失败，设备未找到！");
            readyState = -1;
            context.registerReceiver(connectionReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        }else {
            readyState=0;
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing itself first means each attach triggers one check; checkDevice registers it
            // again if the device is still missing.
            context.unregisterReceiver(this);
            checkDevice(false);
        }
    };

    private final BroadcastReceiver disconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Detaches of other USB devices are ignored.
            if (driver.isConnectedDevice(device)) {
                reportError(USB_DEVICE_NOT_FOUND, "设备断开，请重新连接！");
                close();
                // Must follow close, since close unregisters every receiver including this one;
                // otherwise nothing would listen for the next attach or detach.
                context.registerReceiver(disconnectionReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
                context.registerReceiver(connectionReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
            }
        }
    };

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // deviceReady fires only if the driver is not already connected, avoiding a second
            // notification. The receiver removes itself either way.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                readyState = 1;
                if (!driver.isConnected()) {
                    if (readyListener != null)
                        readyListener.deviceReady(CH34xUARTDevice.this);
                }
            } else {
                if (listener != null)
                    reportError(USB_NOT_PERMISSION, "未授权限，请授权手机USB权限再试！");
                readyState = -1;
            }
            context.unregisterReceiver(permissionReceiver);
        }
    };

    @Override
    public boolean isReady() {
        return readyState == 1;
    }

    @Override
    public int open(IDeviceConfig config) {
        // Each failing step reports and returns -1, so onOpened(true) runs only after every step
        // succeeds.
        if (!this.isReady() || driver.ResumeUsbList() < 0) {
            reportError(USB_NOT_SUPPORTED, "USB未就绪!");
            return -1;
        }
        if (!driver.UartInit()) {
            reportError(USB_CANNOT_OPEN, "设备初始化失败!");
            return -1;
        }
        // A config of another type throws ClassCastException here; settings are narrowed to byte,
        // e.g. 8 data bits becomes (byte) 8.
        SerialDeviceConfig c = (SerialDeviceConfig) config;
        if (driver.SetConfig(c.getBaudRate(), (byte) c.getDataBits(), (byte) c.getStopBits(), (byte) c.getParity().getIntValue(), (byte) 0) == false) {
            reportError(USB_CANNOT_INITIALIZE, "串口设置失败!");
            return -1;
        }
        driver.SetTimeOut(1000, 1000);
        deviceOpenedListener.onOpened(true);
        return 0;
    }

    private void reportError(int code, String message) {
        Log.e(TAG,message);
        listener.onError(code,message);
    }

    @Override
    public int write(byte[] buffer, int length) {
        // Returns 0 when disconnected, which callers cannot tell from an empty transfer; negative
        // counts are reported and still returned.
        if(this.isClosed())
            return 0;
        int num = driver.WriteData(buffer, length);
        if(num<0){
            reportError(USB_WRITE_ERROR,"写失败!");
        }
        return num;
    }

    @Override
    public int read(byte[] buffer, int length) {
        if(this.isClosed())
            return 0;
        int num = driver.ReadData(buffer, length);
        if(num<0) {
            reportError(USB_READ_ERROR,"读失败!");
        }
        return num;
    }

    @Override
    public void close() {
        // Afterwards open fails the isReady check until the state returns to 1.
        driver.CloseDevice();
        readyState = -1;
        unregisterQuietly(disconnectionReceiver);
        unregisterQuietly(connectionReceiver);
        unregisterQuietly(permissionReceiver);
        deviceOpenedListener.onOpened(false);
    }

    /**
     * Android throws IllegalArgumentException for an unregistered receiver; ignoring it lets close
     * remove all three without tracking which are active.
     */
    private void unregisterQuietly(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
    }

    /**
     * Follows the driver's connection flag, not readyState, so a ready but unopened device counts
     * as closed.
     */
    public boolean isClosed() {
        return !driver.isConnected();
    }
}
