package com.telroto.lightcontrol.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the view binders which kind of address a field holds.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface AddressValueBind {
    enum BindType {
        UNICAST, GROUP, TAG, NETWORK, PASSWORD
    }

    // A bare @AddressValueBind marks a network id.
    BindType value() default BindType.NETWORK;
}
