/*
 * Describes a tool to the model as an immutable value: a name, a description and an optional
 * object schema for its parameters. The Builder collects the three fields, and build() copies
 * them; the schema instance is shared, not copied. Equality and hash code use all three, with the
 * schema compared through JsonObjectSchema.equals.
 */
package kd.ai.nova.core.tool;

import java.util.Objects;

import kd.ai.nova.core.model.chat.request.json.JsonObjectSchema;

/**
 * What the model is told about a tool: its name, description and parameter schema.
 */
public class ToolSpecification {

    private final String name;
    private final String description;
    private final JsonObjectSchema parameters;

    private ToolSpecification(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.parameters = builder.parameters;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    /**
     * The parameter schema, or null for a tool without parameters.
     */
    public JsonObjectSchema parameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSpecification)) {
            return false;
        }
        ToolSpecification other = (ToolSpecification) o;
        // Schemas are compared by content, so two specifications built from separately constructed
        // but identical schemas are equal.
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && Objects.equals(parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, parameters);
    }

    @Override
    public String toString() {
        // The parameters part prints through JsonObjectSchema.toString, showing the schema map, or
        // prints null when there are no parameters.
        return "ToolSpecification { name = \"" + name + "\", description = \"" + description + "\", parameters = " + parameters + " }";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String name;
        private String description;
        private JsonObjectSchema parameters;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Passing null, or never calling this, leaves the tool without parameters.
         */
        public Builder parameters(JsonObjectSchema parameters) {
            this.parameters = parameters;
            return this;
        }

        public ToolSpecification build() {
            return new ToolSpecification(this);
        }
    }
}
