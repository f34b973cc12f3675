/*
 * Converts between a string shown in the UI and an int address stored in an object field, choosing
 * the conversion from that field's AddressValueBind annotation. attachField must run first,
 * because both setValue and getValue switch on the stored annotation. GROUP, TAG, NETWORK and
 * PASSWORD use the matching address manager. Any other kind uses the name manager when writing and
 * CRC address formatting when reading.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.utils.CRC;

import java.lang.reflect.Field;

public class StringAddressValueSetter implements ValueSetter<String> {

    AddressValueBind addressValueBind;

    @Override
    public void setValue(Object target, String name, String value) {
        // Null or empty input is rejected before any manager is touched.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Empty address string");
        }
        int address = -1;
        AddressManager addressManager = null;
        switch (addressValueBind.value()) {
        case GROUP:
            addressManager = LampManager.getGroupManager();
            break;
        case TAG:
            addressManager = LampManager.getTagManager();
            break;
        case NETWORK:
            addressManager = LampManager.getNetworkManager();
            break;
        case PASSWORD:
            addressManager = LampManager.getPasswordManager();
            break;
        default:
            address = LampManager.getNameManager().checkGetNameAddress(value);
            break;
        }
        if (addressManager != null) {
            // The manager's add result for the raw string is what gets stored in the field.
            address = addressManager.add(value);
        }
        LampManager.setFieldValue(target, name, address);
    }

    @Override
    public String getValue(Object target, String name) {
        int address;
        try {
            // The field must hold an int, and any failure to read it is rethrown as an Error
            // naming the field.
            address = (int) LampManager.getFieldValue(target, name);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Cannot get int value from " + name, e);
        }
        AddressManager addressManager = null;
        switch (addressValueBind.value()) {
            case GROUP:
                addressManager = LampManager.getGroupManager();
                break;
            case TAG:
                addressManager = LampManager.getTagManager();
                break;
            case NETWORK:
                addressManager = LampManager.getNetworkManager();
                break;
            case PASSWORD:
                addressManager = LampManager.getPasswordManager();
                break;
            default:
                break;
        }
        if (addressManager != null) {
            // Managed kinds show the remote name of the entry found by address, and the other
            // kinds show the formatted raw address.
            return addressManager.get(address).getRemoteName();
        } else {
            String s = CRC.getAddressString(address);
            return s;
        }
    }

    @Override
    public void attachField(Field remoteCommand) {
        // A field without AddressValueBind is rejected with an Error; otherwise its annotation is
        // kept for later conversions.
        if (!remoteCommand.isAnnotationPresent(AddressValueBind.class)) {
            throw new Error("Bind no address to " + remoteCommand);
        }
        this.addressValueBind = remoteCommand.getAnnotation(AddressValueBind.class);
    }
}
