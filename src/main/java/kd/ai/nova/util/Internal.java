package kd.ai.nova.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <p>
 * 内部接口
 */

@Target(ElementType.TYPE)
public @interface Internal {
}
