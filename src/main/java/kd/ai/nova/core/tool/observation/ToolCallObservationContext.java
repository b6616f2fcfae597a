/*
 * Carries one tool call's data through a Micrometer observation. The name, description and
 * arguments are fixed when the context is built. The result is set afterwards through its setter.
 * The constructor is package-private, so code outside the package creates contexts through the
 * builder. Conventions read the fields through the getters.
 */
package kd.ai.nova.core.tool.observation;

import io.micrometer.observation.Observation;

import kd.ai.nova.util.Assert;
import kd.ai.nova.util.Nullable;

/**
 * Observation context of one tool call: the tool's name, description and JSON arguments and, once
 * the call returned, its result.
 */
public class ToolCallObservationContext extends Observation.Context {

    private final String toolName;
    @Nullable
    private final String toolDescription;
    @Nullable
    private final String toolArguments;
    @Nullable
    private String toolResult;

    ToolCallObservationContext(String toolName, @Nullable String toolDescription, @Nullable String toolArguments) {
        // The builder's setters check nothing, so this is the one place the tool name is
        // validated, and that happens when build() runs.
        Assert.hasText(toolName, "toolName cannot be null or empty");
        this.toolName = toolName;
        this.toolDescription = toolDescription;
        this.toolArguments = toolArguments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getToolName() {
        return toolName;
    }

    @Nullable
    public String getToolDescription() {
        return toolDescription;
    }

    @Nullable
    public String getToolArguments() {
        return toolArguments;
    }

    @Nullable
    public String getToolResult() {
        return toolResult;
    }

    /**
     * Accepts null and can be called more than once; the last value wins.
     */
    public void setToolResult(@Nullable String toolResult) {
        this.toolResult = toolResult;
    }

    public static final class Builder {

        /**
         * All three start null, and description and arguments may stay null through build().
         */
        private String toolName;
        private String toolDescription;
        private String toolArguments;

        private Builder() {
        }

        public Builder toolName(String toolName) {
            this.toolName = toolName;
            return this;
        }

        public Builder toolDescription(String toolDescription) {
            this.toolDescription = toolDescription;
            return this;
        }

        public Builder toolArguments(String toolArguments) {
            this.toolArguments = toolArguments;
            return this;
        }

        public ToolCallObservationContext build() {
            return new ToolCallObservationContext(toolName, toolDescription, toolArguments);
        }
    }
}
