package kd.ai.nova.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <p/>
 * 实验性API
 */
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface Experimental {
}
