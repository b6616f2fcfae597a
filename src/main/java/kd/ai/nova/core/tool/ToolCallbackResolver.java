package kd.ai.nova.core.tool;

/**
 * Resolves a ToolCallback by tool name.
 */
public interface ToolCallbackResolver {

    /**
     * Resolve the {@link ToolCallback} for the given tool name.
     *
     * @param toolName the name of the tool
     * @return the resolved {@link ToolCallback} instance
     */
    ToolCallback resolve(String toolName);

}
