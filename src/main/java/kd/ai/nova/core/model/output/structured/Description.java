package kd.ai.nova.core.model.output.structured;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于为类、记录、POJO中的属性或枚举中的常量提供描述，以便LLM理解它们的含义。
 *
 */
@Target({ElementType.PARAMETER, ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {

    /**
     * @return Description
     */
    String[] value();
}
