/*
 * Runtime field annotation describing how a field is published. Only name must be given: prefix
 * and suffix default to empty, type to NONE and valueType to STRING, both from the nested Type
 * enum.
 */
package com.telroto.lightcontrol.network.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface PublishType {
    enum Type {
        INT,ADDRESS, PERCENT, INTERVAL, SECOND, BYTES, STRING, FLOAT, ADDRESS_ARRAY, NONE
    }
    String name();
    String prefix() default "";
    String suffix() default "";
    Type type() default Type.NONE;
    Type valueType() default Type.STRING;

}
