/*
 * Callback told whether a device opened; DeviceFactory calls it with false first, then with true
 * on success.
 */
package com.telroto.lightcontrol.device;

public interface IDeviceOpenedListener {
    public void onOpened(boolean opened);
}
