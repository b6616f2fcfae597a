/*
 * Contract pairing prompt format instructions, parsing text into T, and that target type.
 */
package kd.ai.nova.util;

import java.lang.reflect.Type;

/**
 * <p>
 * 输出解析器
 *
 */

public interface OutputParser<T> {

    String getFormat();

    T parse(String text);

    Type getTargetType();

}
