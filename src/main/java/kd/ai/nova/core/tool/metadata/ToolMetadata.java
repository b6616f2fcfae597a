package kd.ai.nova.core.tool.metadata;

/**
 * Flags of a tool beyond its specification: builtIn (always kept by tool selection).
 */
public class ToolMetadata {

    private final boolean builtIn;

    private ToolMetadata(Builder builder) {
        this.builtIn = builder.builtIn;
    }

    public boolean builtIn() {
        return builtIn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private boolean builtIn;

        public Builder builtIn(boolean builtIn) {
            this.builtIn = builtIn;
            return this;
        }

        public ToolMetadata build() {
            return new ToolMetadata(this);
        }
    }
}
