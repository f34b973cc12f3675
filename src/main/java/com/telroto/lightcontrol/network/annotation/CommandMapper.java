/*
 * Marks fields with command-mapping settings that are kept at runtime so reflection can read them.
 * The nested ParameterType enum classifies the field's parameter. Every element has a default, so
 * a bare annotation gives type Constant, Object as parameter class, an empty field name and reply
 * command, and no discrete values.
 */
package com.telroto.lightcontrol.network.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface CommandMapper {
    enum ParameterType {
        None,
        Constant,
        Integer,
        Percent,
        Discrete, Bytes,Interval, Object,NodeAddress, GroupAddress,NetworkAddress, TagAddress, JsonObject
    }

    String fieldName() default "";

    ParameterType type() default ParameterType.Constant;

    Class<?> parameterClass() default Object.class;

    int opCode() default 0x4c;

    int param() default -1;

    int dpid() default -1;

    String replyCommand() default "";

    int[] discreteValue() default {};


}
