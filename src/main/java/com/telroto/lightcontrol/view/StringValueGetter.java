/*
 * Reads a field by name as display text, passing it through an optional formatter and otherwise
 * using toString; setValue does nothing, so text written back is discarded.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

public class StringValueGetter implements ValueSetter<String> {

    @Override
    public String getValue(Object object, String fieldName) {
        if (format == null)
            return LampManager.getFieldValue(object, fieldName).toString();
        else
            return format.formatString(LampManager.getFieldValue(object, fieldName));
    }

    @Override
    public void setValue(Object object, String fieldName, String stringValue) {
    }

    final IStringValueFormatter format;

    public StringValueGetter() {
        this(null);
    }

    public StringValueGetter(IStringValueFormatter format) {
        this.format = format;
    }
}
