package kd.ai.nova.core.tool.metadata;

/**
 * Flags of a tool beyond its specification: returnDirect (its result is the final answer) and
 * builtIn (always kept by tool selection).
 */
public class ToolMetadata {

    private final boolean returnDirect;
    private final boolean builtIn;

    private ToolMetadata(Builder builder) {
        this.returnDirect = builder.returnDirect;
        this.builtIn = builder.builtIn;
    }

    public boolean returnDirect() {
        return returnDirect;
    }

    public boolean builtIn() {
        return builtIn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private boolean returnDirect;
        private boolean builtIn;

        public Builder returnDirect(boolean returnDirect) {
            this.returnDirect = returnDirect;
            return this;
        }

        public Builder builtIn(boolean builtIn) {
            this.builtIn = builtIn;
            return this;
        }

        public ToolMetadata build() {
            return new ToolMetadata(this);
        }
    }
}
