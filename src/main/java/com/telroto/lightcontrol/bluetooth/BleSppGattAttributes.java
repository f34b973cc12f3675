package com.telroto.lightcontrol.bluetooth;

/**
 * GATT UUIDs of the lamp's BLE serial-port (SPP) module, used for OTA.
 * <p>
 * The lamp module's own values are not known here. These are the ones commonly documented for
 * BLE-SPP modules (service 0xFEE0, notify 0xFEE1, write 0xFEE2 on the Bluetooth base UUID); they
 * are unconfirmed placeholders for this product.
 */
public class BleSppGattAttributes {
    public static final String BLE_SPP_Service = "0000fee0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_SPP_Notify_Characteristic = "0000fee1-0000-1000-8000-00805f9b34fb";
    /**
     * When the module has no such characteristic, callers write to the notify one.
     */
    public static final String BLE_SPP_Write_Characteristic = "0000fee2-0000-1000-8000-00805f9b34fb";
}
