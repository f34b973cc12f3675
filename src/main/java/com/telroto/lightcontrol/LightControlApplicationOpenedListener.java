/*
 * Forwards each device-opened callback, with its boolean flag unchanged, to the held
 * LightControlApplication.ListenersWithImplementation through its accept method; this listener
 * keeps no other state and never filters calls.
 */
package com.telroto.lightcontrol;

import com.telroto.lightcontrol.device.IDeviceOpenedListener;

public final class LightControlApplicationOpenedListener implements IDeviceOpenedListener {
    public final LightControlApplication.ListenersWithImplementation implementation;
    public LightControlApplicationOpenedListener(LightControlApplication.ListenersWithImplementation implementation) {this.implementation = implementation;}
    @Override
    public final void onOpened(boolean b) { implementation.accept(b); }
}
