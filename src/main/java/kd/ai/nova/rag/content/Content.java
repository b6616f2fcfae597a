/*
 * Holds a text segment plus metadata keyed by ContentMetadata, copied into an unmodifiable
 * EnumMap. Null or empty metadata is stored as the shared empty map instead. Equality and hashing
 * use both the segment and the metadata, so the same text with different scores is unequal.
 */
package kd.ai.nova.rag.content;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.core.data.segment.TextSegment;

/**
 * A retrieved text segment with retrieval metadata such as its score.
 */
public class Content {

    private final TextSegment textSegment;
    private final Map<ContentMetadata, Object> metadata;

    public Content(TextSegment textSegment, Map<ContentMetadata, Object> metadata) {
        this.textSegment = textSegment;
        // The isEmpty check must come first, because new EnumMap(Map) throws
        // IllegalArgumentException for an empty map that is not an EnumMap, since it cannot tell
        // the key type.
        this.metadata = metadata == null || metadata.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new EnumMap<>(metadata));
    }

    public static Content from(String text) {
        return new Content(TextSegment.from(text), null);
    }

    public static Content from(TextSegment textSegment) {
        return new Content(textSegment, null);
    }

    public TextSegment textSegment() {
        return textSegment;
    }

    public Map<ContentMetadata, Object> metadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Content)) {
            return false;
        }
        Content other = (Content) o;
        // metadata is never null after construction, so its equals is called directly; textSegment
        // may be null and goes through Objects.equals.
        return Objects.equals(textSegment, other.textSegment) && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(textSegment, metadata);
    }

    @Override
    public String toString() {
        return "Content { textSegment = " + textSegment + ", metadata = " + metadata + " }";
    }
}
