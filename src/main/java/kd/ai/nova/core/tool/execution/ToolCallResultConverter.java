package kd.ai.nova.core.tool.execution;

import java.lang.reflect.Type;

import kd.ai.nova.util.Nullable;

/**
 * {@link ToolCallResultConverter} converts object value, returned by the tool call, to String.
 */
@FunctionalInterface
public interface ToolCallResultConverter {

    /**
     * Given an Object returned by the tool call, convert it to a String.
     * The target type should be used to determine the actual type, if the value
     * comes from a Supplier/Function/Method.
     *
     * @param result a result object to convert to a String
     * @param returnType the expected class of the result object that came from a target
     * @return the result converted to a String
     */
    String convert(@Nullable Object result, @Nullable Type returnType);
}
