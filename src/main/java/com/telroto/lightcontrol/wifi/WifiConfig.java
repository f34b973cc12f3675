package com.telroto.lightcontrol.wifi;

/**
 * Contents of wifi.json, e.g. {"ssid":"name","password":"secret"}; the network is added as
 * WPA/WPA2-PSK.
 */
public class WifiConfig {
    private String ssid;
    private String password;

    public WifiConfig() {
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
