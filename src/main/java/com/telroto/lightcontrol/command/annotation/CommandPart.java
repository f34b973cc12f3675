package com.telroto.lightcontrol.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method parameter as a part of a command on the wire. CommandFactory and
 * CommandBuilder read it by reflection: fields are ordered by offset, then bitOffset.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.PARAMETER})
public @interface CommandPart {
    enum Type {
        BYTE, SHORT, ADDRESS, INT, BIT_SET, ENUM, ARRAY, BYTE_ARRAY, ADDRESS_ARRAY, BIT_ARRAY, OBJECT, OBJECT_ARRAY, CALLBACK
    }

    // A bare @CommandPart int is one byte.
    Type type() default Type.BYTE;

    // A negative offset leaves the field out of the command.
    int offset() default 0;

    // Element count of an array; 0 means the whole current array, or the rest of the frame.
    int length() default 0;

    int bitOffset() default 0;

    int bitLength() default 1;

    // The parameter is filled with the target lamp's uuid when the command is sent.
    boolean uuid() default false;
}
