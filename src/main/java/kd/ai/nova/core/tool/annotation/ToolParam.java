package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes a tool method parameter. The name is the JSON argument key (class files
 * carry no parameter names, so it should always be given).
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ToolParam {

    String name() default "";

    String description() default "";

    boolean required() default true;
}
