/*
 * Keeps key-value metadata in a private HashMap that changes only through put. The copying
 * constructor and toMap keep it from sharing a map with callers.
 */
package kd.ai.nova.core.data.document;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Key-value metadata of a document or text segment.
 */
public class Metadata {

    private final Map<String, Object> metadata;

    public Metadata() {
        this.metadata = new HashMap<>();
    }

    public Metadata(Map<String, ?> metadata) {
        // Copies the given map, so later changes to the caller's map do not reach this metadata. A
        // null map throws NullPointerException.
        this.metadata = new HashMap<>(metadata);
    }

    /**
     * Returns this so calls can be chained. A repeated key replaces the earlier value.
     */
    public Metadata put(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public Object get(String key) {
        return metadata.get(key);
    }

    public Map<String, Object> toMap() {
        // Returns a copy, so changing it leaves this metadata unchanged.
        return new HashMap<>(metadata);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Metadata && metadata.equals(((Metadata) o).metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(metadata);
    }

    @Override
    public String toString() {
        return "Metadata { metadata = " + metadata + " }";
    }
}
