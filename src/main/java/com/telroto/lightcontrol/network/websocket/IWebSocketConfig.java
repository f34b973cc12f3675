/*
 * Connection settings: a remote-device flag, a URL, and a product key, device name and device
 * secret exposed as getters.
 */
package com.telroto.lightcontrol.network.websocket;

public interface IWebSocketConfig {
    boolean isRemoteDevice();

    String getUrl();

    String getProductKey();

    String getDeviceName();

    String getDeviceSecret();
}
