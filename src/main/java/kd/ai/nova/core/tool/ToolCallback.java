/*
 * The contract for a tool that a model can call. getToolSpecification supplies the name,
 * description and parameter schema, getToolMetadata supplies flags such as builtIn, and call
 * runs the tool on a JSON argument string and returns a string result. name and the call overload
 * that takes a context are defaults built on the abstract methods. An implementation therefore
 * only needs to provide the specification, the metadata and the single-argument call.
 */
package kd.ai.nova.core.tool;

import kd.ai.nova.core.tool.metadata.ToolMetadata;
import kd.ai.nova.util.Nullable;

/**
 * This interface represents a tool that a model can call.
 */
public interface ToolCallback {


    /**
     * Returns tool specification, including parameter schema and description.
     *
     * @return {@link ToolSpecification}
     */
    ToolSpecification getToolSpecification();

    /**
     * Returns provider-supplied metadata for this tool.
     * <p>
     * For example, "builtIn" marks a tool that tool selection always keeps.
     *
     * @return The tool metadata
     */
    ToolMetadata getToolMetadata();

    /**
     * default name of tool.
     *
     * @return default name of tool
     */
    default String name() {
        // Read from getToolSpecification on every call, so the name always follows whatever
        // specification the implementation currently returns.
        return getToolSpecification().name();
    }


    /**
     * Executes the tool with the given tool input string as arguments.
     * <p>
     * For logging purposes, it is recommended to keep the string representation of toolInput concise,
     * and avoid passing large objects as toolInput directly.
     * Certain ToolCallback implementations may include whether toolInput is converted to JSON value or String value,
     * which depends on the request environment.
     *
     * @param toolInput the tool input as a JSON {@link String}.
     * @return the tool result as a {@link String}.
     */
    String call(String toolInput);

    /**
     * Executes the tool with the given tool input string as arguments.
     * <p>
     * For logging purposes, it is recommended to keep the string representation of toolInput concise,
     * and avoid passing large objects as toolInput directly.
     * Certain ToolCallback implementations may include whether toolInput is converted to JSON value or String value,
     * which depends on the request environment.
     *
     * @param toolInput   the tool input as a JSON {@link String}.
     * @param toolContext the tool context used for the tool call.
     * @return the tool result as a {@link String}.
     */
    default String call(String toolInput, @Nullable ToolContext toolContext) {
        // By default the context, whether null or not, is dropped, so tools that don't use a
        // context work unchanged. An implementation that needs ToolContext must override this
        // overload to receive it.
        return call(toolInput);
    }
}
