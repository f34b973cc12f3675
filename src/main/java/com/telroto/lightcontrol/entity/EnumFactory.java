/*
 * Converts between enum constants and int codes by reflection. When the enum has a public getValue
 * method returning primitive int, its result is the code; otherwise the ordinal is. Lookups by
 * code, by position in the constant list and back to a position all read the constants from the
 * stored class on each call.
 */
package com.telroto.lightcontrol.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Maps enum constants to int values, using a public {@code int getValue()} method
 * when the enum declares one and the ordinal otherwise.
 *
 * @param <E> the enum type
 */
public class EnumFactory<E extends Enum<E>> {

    private final Class<E> enumClass;

    public EnumFactory(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    public int getEnumValue(E enumValue) {
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included; a getValue returning
            // Integer rather than int fails the check below and the ordinal is used.
            method = enumClass.getMethod("getValue");
            Class<?> returnType = method.getReturnType();
            if (returnType == Integer.TYPE) {
                try {
                    return (Integer) method.invoke(enumValue);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // If invoking getValue fails, the trace is printed and the ordinal is returned
                    // instead.
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {}

        return enumValue.ordinal();
    }

    public int[] getIntValues() {
        try {
            Enum[] enumValues = enumClass.getEnumConstants();
            Method method;
            int[] ints = new int[enumValues.length];

            try {
                method = enumClass.getMethod("getValue");
                Class<?> returnType = method.getReturnType();
                if (returnType == Integer.TYPE) {
                    for (int i = 0; i < enumValues.length; i++) {
                        // Example: constants returning 10 and 20 give {10, 20}; with no int
                        // getValue the ordinal loop below gives {0, 1}.
                        ints[i] = (Integer) method.invoke(enumValues[i]);
                    }

                    return ints;
                }
            } catch (NoSuchMethodException e) {}

            for (int i = 0; i < enumValues.length; i++) {
                ints[i] = enumValues[i].ordinal();
            }

            return ints;
        } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // Reached only after a reflection failure, so callers get an empty array rather than null.
        return new int[0];
    }

    public E fromValue(int enumValue) {
        try {
            Enum[] enumValues = enumClass.getEnumConstants();
            Method method;

            try {
                method = enumClass.getMethod("getValue");
                Class<?> returnType = method.getReturnType();
                if (returnType == Integer.TYPE) {
                    // Returns the first constant whose code matches, so duplicate codes resolve to
                    // the earlier constant.
                    for (Enum e : enumValues) {
                        int ev = (int) method.invoke(e);
                        if (ev == enumValue) {
                            return (E) e;
                        }
                    }

                    // No ordinal fallback once an int getValue exists: with codes 10 and 20,
                    // fromValue(1) returns null although ordinal 1 exists.
                    return null;
                }
            } catch (NoSuchMethodException e) {}

            for (Enum e : enumValues) {
                if (e.ordinal() == enumValue) {
                    return (E) e;
                }
            }

            return null;
        } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Index is the position in declaration order; negative or past-the-end indexes return null
     * instead of throwing.
     */
    public E fromIndex(int index) {
        if (index < 0) {
            return null;
        }

        try {
            Enum[] enumValues = enumClass.getEnumConstants();

            if (index >= enumValues.length) {
                return null;
            }

            return (E) enumValues[index];
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int indexOf(E enumValue) {
        try {
            Enum[] enumValues = enumClass.getEnumConstants();

            for (int i = 0; i < enumValues.length; i++) {
                // Compares by identity; since constants come in declaration order the result
                // equals the ordinal, and null or an unmatched value yields -1.
                if (enumValue == enumValues[i]) {
                    return i;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return -1;
    }
}
