/*
 * Field annotation kept at runtime that holds publish settings for reflective lookup. Used with no
 * arguments, it gives an empty field name, opcode 0x4f, dpid 0xff, the time field "updated_time"
 * and no cluster.
 */
package com.telroto.lightcontrol.network.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface PublishMapper {
    String fieldName() default "";

    int opCode() default 0x4f;

    int dpid() default 0xff;

    String updateTimeField() default "updated_time";

    boolean hasCluster() default false;
}
