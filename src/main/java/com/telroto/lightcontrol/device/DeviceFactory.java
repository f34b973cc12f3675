/*
 * Builds an IDevice from a config by choosing a physical backend and wiring a reader and a writer
 * to it. The three createDevice overloads chain together. The buffer-listener form wraps its
 * callback into a data-available listener, the next form installs that listener on the device's
 * reader, and the last form opens the hardware. A serial config uses the device file when it
 * exists, and otherwise a USB serial adapter that attaches later in a callback. Once attached,
 * DeviceReader and DeviceWriter each run their own thread against the same physical device.
 */
package com.telroto.lightcontrol.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telroto.lightcontrol.device.serial.SerialDeviceConfig;
import com.telroto.lightcontrol.device.serial.SerialPortDevice;
import com.telroto.lightcontrol.device.usb.CH34xUARTDevice;

public class DeviceFactory {

    public interface IDeviceReadBufferListener {
        void onBufferReady(byte[] buffer);
    }

    public static IDevice createDevice(Context context, final IDeviceConfig config,
                                       IDeviceErrorListener errorListener, final IDeviceReadBufferListener readBufferListener, IDeviceOpenedListener openedListener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each notification drains the whole unread count, because the reader passes left() as
        // length. For example, 300 unread bytes become one 300-byte array, which is posted to the
        // main looper so onBufferReady runs on the main thread.
        return createDevice(context, config, errorListener, (reader, length) -> {
            byte[] buffer = new byte[length];
            reader.get(buffer, length);
            //send buffer to main thread.
            handler.post(() -> readBufferListener.onBufferReady(buffer));
        }, openedListener);
    }

    public static IDevice createDevice(Context context, final IDeviceConfig config,
                                       IDeviceErrorListener errorListener, final IDataAvailableListener dataAvailableListener, IDeviceOpenedListener openedListener) {
        IDevice device = createDevice(context, config, errorListener, openedListener);
        device.getDeviceReader().setDataAvailableListener(dataAvailableListener);
        return device;
    }

    public static IDevice createDevice(Context context, final IDeviceConfig config,
                                       IDeviceErrorListener listener, IDeviceOpenedListener openedListener) {
        // Listeners always get false first; true follows only when the device file opens with
        // result 0.
        openedListener.onOpened(false);
        final Device device = new Device();
        if (config instanceof SerialDeviceConfig) {
            if (SerialPortDevice.isSerialPortAvailable()) {
                SerialPortDevice serialPortDevice = new SerialPortDevice(listener);
                if (serialPortDevice.open(config) == 0) {
                    device.attach(serialPortDevice);
                    openedListener.onOpened(true);
                    return device;
                }
            } else {
                //open usb serial device.
                new CH34xUARTDevice(context, listener, uartDevice -> {
                    if (uartDevice.isClosed() && uartDevice.open(config) >= 0) {
                        device.attach(uartDevice);
                    }
                }, openedListener);
            }
        } else {
            // Any config that is not a SerialDeviceConfig ends here with an Error.
            throw new Error("Unknown device type");
        }
        
        // When the serial open fails, the Device comes back with nothing attached, although the
        // data listener from the overload above is already set on its reader.
        return device;
    }

    static class Device implements IDevice {

        /**
         * Null until attach() and again after release().
         */
        IPhysicalDevice physicalDevice;
        final DeviceReader reader;
        final DeviceWriter writer;

        Device() {
            reader = new DeviceReader();
            writer = new DeviceWriter();
        }

        /**
         * Starts the reader's polling thread and the writer's queue thread on the same physical
         * device.
         */
        public void attach(IPhysicalDevice physicalDevice) {
            this.physicalDevice = physicalDevice;
            this.reader.attach(physicalDevice);
            this.writer.attach(physicalDevice);
        }

        @Override
        public IDeviceWriter getDeviceWriter() {
            return writer;
        }

        @Override
        public IDeviceReader getDeviceReader() {
            return reader;
        }

        @Override
        public void release() {
            // The null check makes a second release, or a release before attach, do nothing.
            if (physicalDevice != null) {
                physicalDevice.close();
                this.physicalDevice = null;
                this.reader.detach();
                this.writer.detach();
            }
        }

        @Override
        public boolean isOpened() {
            // Uses the reader's attached flag as the open state.
            return reader.isAttached();
        }
    }
}
