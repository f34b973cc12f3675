/*
 * Adapts the device-opened callback to a LampManager.ListenersInMainLoop by passing the opened
 * flag unchanged to its accept method, doing nothing else.
 */
package com.telroto.lightcontrol;

import com.telroto.lightcontrol.device.IDeviceOpenedListener;

public final class LampManagerLoopOpenedListener implements IDeviceOpenedListener {
    public final LampManager.ListenersInMainLoop loop;

    public LampManagerLoopOpenedListener(LampManager.ListenersInMainLoop loop) { this.loop = loop; }

    @Override
    public final void onOpened(boolean b) { loop.accept(b); }
}
