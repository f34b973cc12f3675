/*
 * Converts interval text such as "90", "5m" or "2h" to seconds, and writes it to or reads it from
 * a TimeInterval field. The field is found by name through LampManager. Any lower limit comes from
 * the IntValueBind that the inherited setter picks up in attachField. Reading gives whole minutes
 * as "Nm" and anything else as "Ns", so convertTextToSeconds can parse the result back.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.TimeInterval;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringIntervalValueSetter extends StringToIntValueSetter {

    public StringIntervalValueSetter(Context context) {
        super(context);
    }

    static Pattern pattern = Pattern.compile("^(\\d+)([hms]?)$");
    static Pattern freePattern = Pattern.compile("^((\\d+)\\s*h)?\\s*((\\d+)\\s*m)?\\s*((\\d+)\\s*s?)?$");

    /**
     * Reads digits plus an optional h, m or s suffix, where no suffix or "s" means seconds: "5m"
     * gives 300, "2h" gives 7200 and "90" gives 90. Text that does not match, such as "1h30m",
     * returns -1. The group count is fixed by the pattern, and an absent suffix matches as an
     * empty string, so neither multiplier applies to it.
     */
    public static int convertTextToSeconds(String text) {
        Matcher matcher = pattern.matcher(text);
        int time = -1;
        if (matcher.matches()) {
            time = Integer.parseInt(matcher.group(1));
            if (matcher.groupCount() > 1) {
                if (matcher.group(2).equals("m"))
                    time *= 60;
                else if (matcher.group(2).equals("h"))
                    time *= 3600;
            }
        }
        return time;
    }

    @Override
    public void setValue(Object object, String fieldName, String text) {
        int time = convertTextToSeconds(text);
        // Returning here leaves the stored interval unchanged when the text is unparsable.
        if (time < 0)
            return;
        // The first bound value acts as a minimum. With values {10, ...}, the text "5" stores 10.
        int[] values = intValueSetter.intValueBind == null ? new int[0] : intValueSetter.intValueBind.values();
        if (values.length > 0 && time < values[0])
            time = values[0];
        try {
            TimeInterval interval = (TimeInterval)LampManager.getFieldValue(object, fieldName);
            interval.setValue(time);
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new Error("Object is not an interval", e);
        }
    }

    @Override
    public String getValue(Object object, String fieldName) {
        try {
            TimeInterval interval = (TimeInterval)LampManager.getFieldValue(object, fieldName);
            int seconds = interval.getValue();
            // Integer division tells whole minutes apart: 120 gives "2m" and 90 gives "90s", while
            // 0 gives "0m".
            int minutes = seconds/60;
            if (minutes*60 == seconds)
                return Integer.toString(minutes) + "m";
            else
                return Integer.toString(seconds) + "s";
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new Error("Object is not an interval", e);
        }
    }

    @Override
    public void attachField(Field field) {
        super.attachField(field);
        // This replaces whatever array the inherited attachField loaded from a ValueArray
        // annotation, so interval labels come only from TimeInterval.
        valueArray = TimeInterval.TIME_INTERVAL_NAMES;
    }

}
