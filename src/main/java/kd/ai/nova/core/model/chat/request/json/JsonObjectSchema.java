/*
 * Builds an immutable JSON schema for an object. A Builder collects a description, named property
 * schemas in insertion order and a required list, and build() snapshots them. toMap() assembles
 * the nested map that describes the object. Equality and hash code work on those three parts, and
 * toString prints the toMap() form.
 */
package kd.ai.nova.core.model.chat.request.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * JSON schema of an object, used for tool parameters. Each property schema is kept as a JSON
 * schema map (for example {@code {"type":"string","description":"..."}}); {@link #toMap()} gives
 * the whole schema in that form.
 */
public class JsonObjectSchema implements JsonSchemaElement {

    private final String description;
    private final Map<String, Map<String, Object>> properties;
    private final List<String> required;

    private JsonObjectSchema(Builder builder) {
        this.description = builder.description;
        // Copies the builder's map into a new LinkedHashMap before wrapping it, so later builder
        // calls do not change this schema and property order stays as added; only the outer map is
        // copied, so the inner property maps are shared.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.properties));
        this.required = Collections.unmodifiableList(new ArrayList<>(builder.required));
    }

    public String description() {
        return description;
    }

    public Map<String, Map<String, Object>> properties() {
        return properties;
    }

    public List<String> required() {
        return required;
    }

    /**
     * {@code {"type":"object","description"?,"properties":{...},"required"?:[...]}}
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", "object");
        // A null description is left out of the map rather than written as null.
        if (description != null) {
            map.put("description", description);
        }
        // The properties entry is always present: a builder with no properties yields
        // {"type":"object","properties":{}}.
        map.put("properties", properties);
        // An empty required list is omitted, so a schema with no required properties has no
        // required key at all.
        if (!required.isEmpty()) {
            map.put("required", required);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JsonObjectSchema)) {
            return false;
        }
        JsonObjectSchema other = (JsonObjectSchema) o;
        // Map.equals ignores property order, while List.equals does not, so reordering properties
        // keeps two schemas equal but reordering required names does not.
        return Objects.equals(description, other.description) && properties.equals(other.properties)
                && required.equals(other.required);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, properties, required);
    }

    @Override
    public String toString() {
        return "JsonObjectSchema " + toMap();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String description;
        private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
        private final List<String> required = new ArrayList<>();

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Adds a property whose schema is given as a JSON schema map.
         */
        public Builder addProperty(String name, Map<String, Object> schema) {
            // Adding a name twice replaces the earlier schema but keeps the property in its first
            // position, as LinkedHashMap does on re-insertion.
            this.properties.put(name, schema);
            return this;
        }

        public Builder addStringProperty(String name, String description) {
            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("type", "string");
            // For example, addStringProperty("city", null) stores {"type":"string"} under city.
            if (description != null) {
                schema.put("description", description);
            }
            return addProperty(name, schema);
        }

        public Builder required(String... names) {
            // Arrays.asList only wraps the varargs; the list overload then copies the names, so
            // the caller's array is not kept.
            return required(Arrays.asList(names));
        }

        public Builder required(List<String> names) {
            // Replaces rather than appends: a second required(...) call discards the names of the
            // first. The names are not checked against the added properties.
            this.required.clear();
            this.required.addAll(names);
            return this;
        }

        public JsonObjectSchema build() {
            return new JsonObjectSchema(this);
        }
    }
}
