package com.telroto.lightcontrol.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the view binders which int values a field takes.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface IntValueBind {
    enum BindType {
        INT_RANGE, INT_SET, INT_BOOL, INT_ENUM
    }

    BindType type() default BindType.INT_RANGE;

    int min() default 0;

    int max() default 0xFF;

    // Empty when the values are min to max.
    int[] values() default {};
}
