/*
 * Builds WifiConfiguration objects for open, WEP or WPA-PSK networks and hands them to the
 * platform WifiManager to add and connect. One instance is shared by the process and created
 * lazily by getInstance. Callers first build a config with createWifiInfo, then pass it to
 * addNetwork.
 */
package com.telroto.lightcontrol.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Adds Wi-Fi networks through the platform WifiManager.
 */
public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_WEP = 2;
    public static final int TYPE_WPA = 3;

    /**
     * Set by the first getInstance call; later calls ignore their context argument.
     */
    private static WifiAdmin instance;
    private final WifiManager wifiManager;

    private WifiAdmin(Context context) {
        // Can be null if the service is unavailable; addNetwork returns false in that case.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized WifiAdmin getInstance(Context context) {
        if (instance == null) {
            instance = new WifiAdmin(context);
        }
        return instance;
    }

    /**
     * @param type 1 open, 2 WEP, 3 WPA/WPA2-PSK
     * @param tag  names the source of the network in the log
     */
    @SuppressWarnings("deprecation")
    public WifiConfiguration createWifiInfo(String ssid, String password, int type, String tag) {
        Log.i(TAG, "Create " + tag + " network " + ssid);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain SSID wrapped in double quotes; MyNet becomes "MyNet".
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case TYPE_WEP:
                // A quoted WEP key is read as ASCII text rather than hex. It goes in slot 0, which
                // wepTxKeyIndex selects.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                // WEP uses no key management, and both open and shared-key authentication are
                // allowed.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case TYPE_WPA:
                // The quoted passphrase is read as an ASCII pre-shared key rather than a hex key.
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // TYPE_OPEN and any unknown type both produce an open network with no key.
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    /**
     * Adds the network and connects to it.
     *
     * @return false when the network was not added or not enabled
     */
    @SuppressWarnings("deprecation")
    public boolean addNetwork(WifiConfiguration config) {
        if (wifiManager == null) {
            return false;
        }
        int id = wifiManager.addNetwork(config);
        // WifiManager.addNetwork returns -1 on failure, so any negative id means nothing was
        // added.
        if (id < 0) {
            Log.e(TAG, "Cannot add network " + config.SSID);
            return false;
        }
        // Passing true asks the platform to connect to this network and disable the others.
        return wifiManager.enableNetwork(id, true);
    }
}
