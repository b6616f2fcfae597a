package kd.ai.nova.core.tool;

/**
 * Supplies a set of tool callbacks.
 */
public interface ToolCallbackProvider {

    ToolCallback[] getToolCallbacks();
}
