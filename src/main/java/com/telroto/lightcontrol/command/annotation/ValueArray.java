package com.telroto.lightcontrol.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Labels for the values of a field, given inline or as the name of an array resource.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface ValueArray {
    String[] valueArray() default {};

    String valueArrayIdName() default "";
}
