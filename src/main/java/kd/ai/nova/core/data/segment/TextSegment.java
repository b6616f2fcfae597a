/*
 * Pairs a text with a Metadata object that is never null: the constructor puts an empty Metadata
 * in place of a null one, and both from factories go through that constructor. Equality and hash
 * use the text and the metadata.
 */
package kd.ai.nova.core.data.segment;

import java.util.Objects;

import kd.ai.nova.core.data.document.Metadata;

/**
 * A piece of text with its metadata, the unit that is embedded and retrieved.
 */
public class TextSegment {

    private final String text;
    private final Metadata metadata;

    public TextSegment(String text, Metadata metadata) {
        this.text = text;
        // Replacing null here is what lets equals call metadata.equals without a null check.
        this.metadata = metadata == null ? new Metadata() : metadata;
    }

    public static TextSegment from(String text) {
        return new TextSegment(text, new Metadata());
    }

    public static TextSegment from(String text, Metadata metadata) {
        return new TextSegment(text, metadata);
    }

    public String text() {
        return text;
    }

    public Metadata metadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextSegment)) {
            return false;
        }
        TextSegment other = (TextSegment) o;
        // The text may be null and goes through Objects.equals; the metadata is compared directly
        // because it is never null.
        return Objects.equals(text, other.text) && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, metadata);
    }

    @Override
    public String toString() {
        return "TextSegment { text = \"" + text + "\", metadata = " + metadata + " }";
    }
}
