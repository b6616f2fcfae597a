/*
 * Carries the retrieval text and a metadata map copied into an unmodifiable map, which is empty
 * for null. Two queries are equal when both the text and the metadata are equal, and hashCode uses
 * the same two parts.
 */
package kd.ai.nova.rag.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The text to retrieve content for, with optional metadata (for example the conversation id).
 */
public class Query {

    private final String text;
    private final Map<String, Object> metadata;

    public Query(String text, Map<String, Object> metadata) {
        this.text = text;
        // Because of the copy, a caller changing its own map later alters neither the query nor
        // its hash code.
        this.metadata = metadata == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public static Query from(String text) {
        return new Query(text, null);
    }

    public static Query from(String text, Map<String, Object> metadata) {
        return new Query(text, metadata);
    }

    public String text() {
        return text;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) {
            return false;
        }
        Query other = (Query) o;
        // text may be null and is compared through Objects.equals, but metadata never is.
        return Objects.equals(text, other.text) && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, metadata);
    }

    @Override
    public String toString() {
        return "Query { text = \"" + text + "\", metadata = " + metadata + " }";
    }
}
