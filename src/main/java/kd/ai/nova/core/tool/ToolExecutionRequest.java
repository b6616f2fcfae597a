/*
 * Represents one tool call requested by the model as an immutable value: the call id, the tool
 * name and the raw JSON argument string. A Builder sets the fields, each left null when unset, and
 * build() copies them in. Equality covers all three fields, and the arguments stay unparsed here.
 */
package kd.ai.nova.core.tool;

import java.util.Objects;

/**
 * One tool call asked for by the model: the call id, the tool name and the arguments as a JSON
 * string.
 */
public class ToolExecutionRequest {

    private final String id;
    private final String name;
    private final String arguments;

    private ToolExecutionRequest(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.arguments = builder.arguments;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String arguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolExecutionRequest)) {
            return false;
        }
        ToolExecutionRequest other = (ToolExecutionRequest) o;
        // Arguments are compared as strings, so JSON that differs only in whitespace or key order
        // makes two requests unequal.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(arguments, other.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, arguments);
    }

    @Override
    public String toString() {
        // Each value is wrapped in quotes, but characters inside it are not escaped; a null field
        // prints as "null" inside the quotes.
        return "ToolExecutionRequest { id = \"" + id + "\", name = \"" + name + "\", arguments = \"" + arguments + "\" }";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String id;
        private String name;
        private String arguments;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder arguments(String arguments) {
            this.arguments = arguments;
            return this;
        }

        public ToolExecutionRequest build() {
            return new ToolExecutionRequest(this);
        }
    }
}
