/*
 * Stores text as an integer field. The text is either a number with leading digits or one of the
 * labels in an optional array, and the number is kept in an IntValueSetter. attachField must run
 * first: it binds the IntValueSetter and loads the labels from the field's ValueArray annotation,
 * either from a string array resource or from the annotation's literal list. With labels, the
 * stored integer is a label index offset by the IntValueBind minimum, and getValue turns it back
 * into a label.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;
import android.util.Log;

import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringToIntValueSetter implements ValueSetter<String> {
    IntValueSetter intValueSetter;
    /**
     * Only the leading digits count, and any non-digit tail is ignored: "30s" gives 30, while
     * "abc" or "-5" give -1 in convertTextToInt.
     */
    static Pattern pattern = Pattern.compile("^(\\d+)[^\\d]*$");
    String[] valueArray;
    final Context context;
    final boolean idFirst;

    public StringToIntValueSetter(Context context, boolean idFirst) {
        intValueSetter = new IntValueSetter();
        this.context = context;
        this.idFirst = idFirst;
    }

    public StringToIntValueSetter(Context context) {
        this(context, true);
    }

    int convertTextToInt(String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.matches())
            return Integer.parseInt(matcher.group(1));
        else
            return -1;
    }

    @Override
    public void setValue(Object object, String fieldName, String text) {
        int intValue;
        if (valueArray == null) {
            intValue = convertTextToInt(text);
            if (intValue < 0) {
                Log.e("Convert", "Invalid value text '" + text + "' for field" + fieldName);
                return;
            }
        } else {
            // An exact label match stores the label's index, shifted by min like the nearest one.
            int ix = -1;
            for (int i = 0; i < valueArray.length; i++)
                if (valueArray[i].equals(text)) {
                    ix = i;
                    break;
                }
            if (ix < 0) {
                intValue = convertTextToInt(text);
                if (intValue < 0) {
                    Log.e("Convert", "Invalid value text '" + text + "' for field" + fieldName);
                    return;
                }
                // Labels are matched by their own leading digits. A label without digits becomes
                // -1 in this array.
                int[] valueArrayInt = new int[valueArray.length];
                for (int i = 0; i < valueArray.length; i++)
                    valueArrayInt[i] = convertTextToInt(valueArray[i]);
                // Text that matches no label, such as "6", is mapped to an index by
                // IntValueSetter.getNearestIndex over the labels' numbers.
                ix = IntValueSetter.getNearestIndex(intValue, valueArrayInt);
            }
            if (intValueSetter.intValueBind != null)
                ix += intValueSetter.intValueBind.min();
            intValue = ix;
        }
        intValueSetter.setValue(object, fieldName, intValue);
    }

    @Override
    public String getValue(Object object, String fieldName) {
        int intValue = intValueSetter.getValue(object, fieldName);
        IntValueBind intValueBind = intValueSetter.intValueBind;
        if (intValueBind == null || valueArray == null)
            return Integer.toString(intValue);
        // Subtracting the minimum undoes the offset added in setValue. With min 1, a stored 1
        // shows label 0.
        if (intValueBind.min() > 0) {
            intValue -= intValueBind.min();
        }
        // Stored values outside the label range are clamped to the first or last label, so a value
        // below the range shows the first label.
        if (intValue < 0)
            intValue = 0;
        else if (intValue >= valueArray.length)
            intValue = valueArray.length - 1;
        return valueArray[intValue];
    }

    @Override
    public void attachField(Field field) {
        intValueSetter.attachField(field);
        if (field.isAnnotationPresent(ValueArray.class)) {
            ValueArray valueArrayAnnot = field.getAnnotation(ValueArray.class);
            // The resource array is used when idFirst is set, or when the annotation has no
            // literal labels, but only if there is a context and an id name. The id name is looked
            // up reflectively as a field of R.array.
            if ((idFirst || valueArrayAnnot.valueArray().length == 0) && context != null && !valueArrayAnnot.valueArrayIdName().isEmpty()) {
                try {
                    Field resIdField = R.array.class.getField(valueArrayAnnot.valueArrayIdName());
                    int resId = resIdField.getInt(null);
                    valueArray = context.getResources().getStringArray(resId);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    CustomExceptionHandler.debugError("Invalid value array id", e);
                }
            }
            // The literal labels are a fallback, used when no resource array was loaded or the
            // lookup failed.
            if (valueArray == null && valueArrayAnnot.valueArray().length > 0)
                valueArray = valueArrayAnnot.valueArray();
        }
    }
}
