/*
 * Reads and writes a nested command object as one string, with its command fields joined by '_'.
 * The constructor builds one string setter per field returned by
 * CommandFactory.collectCommandFields. getStringValueSetter picks each setter from the field type
 * and annotations, and recurses for nested objects. setValue walks subSetters and commandFields in
 * step, and uses countParts to hand each nested setter the right number of parts.
 * getIntValueSetter offers the same choice for integer-valued fields.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;
import android.text.TextUtils;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.CommandField;
import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.entity.TimeInterval;

import java.lang.reflect.Field;
import java.util.Arrays;

public class StringObjectValueSetter implements ValueSetter<String> {
    final Context context;
    public StringObjectValueSetter(Context context, Class<?> objectClass) {
        this(context, objectClass, true);
    }

    /**
     * idFirst is passed down to every StringToIntValueSetter created here, including those in
     * nested objects. It decides whether a resource string array wins over the literal labels in a
     * ValueArray annotation.
     */
    public StringObjectValueSetter(Context context, Class<?> objectClass, boolean idFirst) {
        this.context = context;
        commandFields = CommandFactory.collectCommandFields(objectClass);
        subSetters = new ValueSetter[commandFields.length];
        for (int i = 0; i < commandFields.length; i++) {
            ValueSetter<String> valueSetter = getStringValueSetter(context, commandFields[i].getField(), idFirst);
            // A null from getStringValueSetter only comes from a CommandPart type that the switch
            // does not handle, so that class cannot be built.
            if (valueSetter == null)
                throw new Error("Unknown parameter type");
            subSetters[i] =  valueSetter;
        }
    }

    /**
     * These are parallel to commandFields: index i of subSetters handles the field at index i.
     */
    ValueSetter<String>[] subSetters;
    CommandField[] commandFields;

    @Override
    public void attachField(Field field) {}

    public static ValueSetter<String> getStringValueSetter(Context context, Field field) {
        return getStringValueSetter(context, field, true);
    }

    /**
     * The checks run in a fixed order: TimeInterval type first, then IntValueBind, then
     * AddressValueBind, then fields without CommandPart, and last the CommandPart type. A
     * TimeInterval field that also carries IntValueBind therefore still gets the interval setter.
     */
    public static ValueSetter<String> getStringValueSetter(Context context, Field field, boolean idFirst) {
        ValueSetter<String> valueSetter;
        Class<?> fieldType = field.getType();
        if (fieldType == TimeInterval.class) {
            valueSetter = new StringIntervalValueSetter(context);
        } else if (field.isAnnotationPresent(IntValueBind.class)) {
            valueSetter = new StringToIntValueSetter(context, idFirst);
        } else if (field.isAnnotationPresent(AddressValueBind.class)) {
            valueSetter = new StringAddressValueSetter();
        } else if (!field.isAnnotationPresent(CommandPart.class)) {
            // A field without CommandPart is read through toString, and it returns before
            // attachField, so no annotation data is bound to it.
            return new ValueSetter<String>() {
                @Override
                public String getValue(Object object, String fieldName) {
                    return LampManager.getFieldValue(object, fieldName).toString();
                }
            };
        } else {
            CommandPart commandPart = field.getAnnotation(CommandPart.class);
            switch (commandPart.type()) {
                case BYTE:
                case SHORT:
                case INT:
                case ENUM:
                case BIT_SET:
                    valueSetter = new StringToIntValueSetter(context, idFirst);
                    break;
                case ADDRESS:
                    valueSetter = new StringAddressValueSetter();
                    break;
                case ARRAY:
                    valueSetter = new StringBytesValueSetter();
                    break;
                case OBJECT:
                    // Nested objects recurse with the field's own class, so their command fields
                    // get their own setters.
                    valueSetter = new StringObjectValueSetter(context, fieldType, idFirst);
                    break;
                default:
                    return null;
            }
        }
        valueSetter.attachField(field);
        return valueSetter;
    }

    public static ValueSetter<Integer> getIntValueSetter(Context context, Field field) {
        if (field.isAnnotationPresent(CommandPart.class)) {
            CommandPart commandPart = field.getAnnotation(CommandPart.class);
            return getIntValueSetter(context, field, commandPart);
        } else {
            return new ValueSetter<Integer>() {
                @Override
                public Integer getValue(Object object, String fieldName) {
                    return (Integer)LampManager.getFieldValue(object, fieldName);
                }
            };
        }
    }

    /**
     * TimeInterval and IntValueBind fields are read as plain ints here. The ARRAY and OBJECT
     * types, and any other unhandled type, return null.
     */
    public static ValueSetter<Integer> getIntValueSetter(Context context, Field field, CommandPart commandPart) {
        ValueSetter<Integer> valueSetter;
        if (field.getType() == TimeInterval.class) {
            valueSetter = new IntValueSetter();
        } else if (field.isAnnotationPresent(IntValueBind.class)) {
            valueSetter = new IntValueSetter();
        } else {
            switch (commandPart.type()) {
                case BYTE:
                case SHORT:
                case INT:
                case ENUM:
                case BIT_SET:
                    valueSetter = new IntValueSetter();
                    break;
                case ADDRESS:
                    valueSetter = new AddressValueSetter();
                    break;
                default:
                    return null;
            }
        }
        valueSetter.attachField(field);
        return valueSetter;
    }

    @Override
    public void setValue(Object object, String fieldName, String text) {
        Object objectToSet = LampManager.getFieldValue(object, fieldName);
        // The text needs at most one '_'-separated part per command field, and a nested object
        // takes as many parts as its own getValue wrote. Fewer parts leave the later fields
        // unchanged, and parts past the last field are ignored. A part that itself contains '_'
        // is split and lands in the wrong field.
        String[] fields = text.split("_");
        // The loop stops at whichever runs out first, the setters or the parts. Text with fewer
        // parts than fields leaves the later fields unchanged.
        for (int i = 0, part = 0; i < subSetters.length && part < fields.length; i++) {
            int count = countParts(subSetters[i]);
            // The parts for one setter are re-joined with '_', so a nested setter receives its own
            // '_'-separated text.
            String value = TextUtils.join("_", Arrays.copyOfRange(fields, part, Math.min(part + count, fields.length)));
            subSetters[i].setValue(objectToSet, commandFields[i].getField().getName(), value);
            part += count;
        }
    }

    /**
     * Counts how many parts a setter writes: one for a leaf, and the recursive sum for a nested
     * object. For an int field followed by a nested object with two int fields, the total is 1 + 2
     * = 3, as in "5_1_2".
     */
    static int countParts(ValueSetter<String> setter) {
        if (!(setter instanceof StringObjectValueSetter))
            return 1;
        int count = 0;
        for (ValueSetter<String> subSetter : ((StringObjectValueSetter) setter).subSetters)
            count += countParts(subSetter);
        return count;
    }

    @Override
    public String getValue(Object object, String fieldName) {
        Object subObject = LampManager.getFieldValue(object, fieldName);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subSetters.length; i++) {
            if (i > 0)
                sb.append('_');
            ValueSetter<String> subSetter = subSetters[i];
            // Each part is read by the field's own name from the nested object, not from the outer
            // object.
            sb.append(subSetter.getValue(subObject, commandFields[i].getField().getName()));
        }
        return sb.toString();
    }
}
