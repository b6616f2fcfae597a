package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a tool a model can call. The tool is named by {@link #name()}, or by the
 * method name when that is empty; {@link #builtIn()} keeps it past tool selection.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Tool {

    String name() default "";

    String description() default "";

    boolean builtIn() default false;
}
