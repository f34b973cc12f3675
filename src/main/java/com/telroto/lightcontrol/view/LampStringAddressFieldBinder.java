/*
 * Edits an int address field of a lamp as text, turning it into a node address on write and
 * formatting it in decimal on read.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.LampAddress;

public class LampStringAddressFieldBinder<O> extends LampFieldBinder<String, O> {
    public LampStringAddressFieldBinder(String fieldName) {
        super(fieldName);
    }

    @Override
    public void setValue(String v) {
        // Empty text, and text that fails to parse, leave the field unchanged.
        if(v.length() > 0) {
            try {
                int address = Integer.parseInt(v);
                address = LampAddress.makeNodeAddress(address);
                LampManager.setFieldValue(this.object, fieldName, address);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getValue() {
        try {
            // The field must hold an int; any failure to read it ends in an Error.
            int v = (int) LampManager.getFieldValue(this.object, this.fieldName);
            return Integer.toString(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new Error("Cannot get int value from "+fieldName);
    }
}
