/*
 * Reads and writes an integer view value into an object's field by reflection, converting it by
 * the field's type and an optional IntValueBind annotation. attachField must run first, since both
 * directions use the stored Field. With INT_SET, the view value is an index into the annotated
 * values, mapped on write and recovered on read through getNearestIndex. INT_BOOL turns any
 * nonzero value into 1. Int fields are set directly, enums go through EnumFactory by index, and
 * other types use their public setValue(int) or getValue().
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.entity.EnumFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class IntValueSetter implements ValueSetter<Integer> {
    /**
     * Returns the index of the entry in the ascending array values that is closest to value, with
     * ties going to the lower index. For {10, 20, 40} and 30, binarySearch returns -3, the
     * insertion point is 2, and 30-20 <= 40-30 picks 1. Anything below 10 gives 0 and anything
     * above 40 gives 2.
     */
    public static int getNearestIndex(int value, int[] values) {
        int index = Arrays.binarySearch(values, value);
        if(index < 0) {
            // Turns binarySearch's negative result back into the insertion point, the first entry
            // greater than value.
            index = -index-1;
            if(index == 0) {
                return index;
            }
            else if(index >= values.length) {
                return values.length-1;
            }
            return value - values[index-1] <= values[index] - value? index-1: index;
        }
        return index;
    }
    /**
     * Set by attachField only when the field carries the annotation; null means the value is
     * written without a rule.
     */
    IntValueBind intValueBind;
    private Field field;

    @Override
    public void setValue(Object o, String fieldName, Integer v) {
        try {
            // Starts as the raw view value and is replaced when an annotation rule applies.
            int ruleBasedValue = v;
            if(intValueBind != null) {
                switch(intValueBind.type()) {
                    case INT_SET:
                        int[] values = intValueBind.values();
                        // With no values listed, v is written unchanged.
                        if(values.length > 0) {
                            // Clamps the index, so a view value of 5 with three values writes
                            // values[2] and a negative one writes values[0].
                            if(v >= values.length) {
                                v = values.length - 1;
                            } else if(v < 0) {
                                v = 0;
                            }
                            try {
                                ruleBasedValue = values[v];
                            } catch(IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                throw new Error("Values should not be empty", e);
                            }
                        }
                        break;
                    case INT_BOOL:
                        if(v == 0) {
                            ruleBasedValue = 0;
                        }
                        else {
                            ruleBasedValue = 1;
                        }
                        break;
                    default:
                        break;
                }
                // The write path follows the declared field type, so an enum field gets the
                // constant at index ruleBasedValue.
                if(field.getType() == int.class) {
                    LampManager.setFieldValue(o, fieldName, ruleBasedValue);
                }
                else if(field.getType().isEnum()) {
                    EnumFactory factory = new EnumFactory(field.getType());
                    Enum valueObject = factory.fromIndex(ruleBasedValue);
                    LampManager.setFieldValue(o, fieldName, valueObject);
                }
                else {
                    // Other types are treated as holders: the current field object is fetched and
                    // its public setValue(int) is called, so the field must already hold an
                    // object.
                    Object oo = LampManager.getFieldValue(o, fieldName);
                    Method setValue = oo.getClass().getMethod("setValue", int.class);
                    setValue.invoke(oo, ruleBasedValue);
                }
            }
            else if(field.getType().isEnum()) {
                // Without the annotation, enum fields take v as an index through EnumFactory.
                EnumFactory factory = new EnumFactory(field.getType());
                LampManager.setFieldValue(o, fieldName, factory.fromIndex(ruleBasedValue));
            }
            else {
                // Without the annotation, other fields take v as is.
                LampManager.setFieldValue(o, fieldName, ruleBasedValue);
            }
        } catch (NoSuchMethodException e) {
            // Reflection failures become Errors, so a misdeclared field stops the app instead of
            // being skipped.
            e.printStackTrace();
            throw new Error("Value setter doesn't exist", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new Error("Something is wrong", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("Value getter should be public", e);
        }
    }

    @Override
    public Integer getValue(Object o, String fieldName) {
        try {
            int fieldValue;
            Object valueObject = LampManager.getFieldValue(o, fieldName);
            if(field.getType() == int.class) {
                fieldValue = (int) valueObject;
            }
            else if(field.getType().isEnum()) {
                EnumFactory factory = new EnumFactory(field.getType());
                fieldValue = factory.indexOf((Enum) valueObject);
            }
            else {
                // Holder types need a public no-argument getValue whose result casts to int.
                Method getValue = valueObject.getClass().getMethod("getValue");
                fieldValue = (int) getValue.invoke(valueObject);
            }
            // For INT_SET, the stored value is turned back into an index, so a field holding 25
            // with values {10, 20, 40} shows index 1.
            if(intValueBind != null && intValueBind.type() == IntValueBind.BindType.INT_SET) {
                int[] values = intValueBind.values();
                if(values.length > 0) {
                    return getNearestIndex(fieldValue, values);
                }
            }
            return fieldValue;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("Value getter should be public", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new Error("Cannot get value", e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new Error("Value getter doesn't exist", e);
        }
    }

    @Override
    public void attachField(Field field) {
        // Must run before setValue or getValue, which both dereference field.
        if(field.isAnnotationPresent(IntValueBind.class)) {
            intValueBind = field.getAnnotation(IntValueBind.class);
        }
        this.field = field;
    }
}
