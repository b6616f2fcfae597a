/*
 * Holds a parsed document's text and its metadata, and treats two documents as equal when both the
 * text and the metadata entries match.
 */
package kd.ai.nova.core.data.document;

import java.util.Objects;


/**
 * The text of a parsed document with its metadata.
 */
public class Document {

    private final String text;
    private final Metadata metadata;

    public Document(String text, Metadata metadata) {
        this.text = text;
        // A null metadata becomes an empty Metadata. This means metadata() never returns null and
        // equals can call metadata.equals without a null check.
        this.metadata = metadata == null ? new Metadata() : metadata;
    }

    public String text() {
        return text;
    }

    public Metadata metadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Document)) {
            return false;
        }
        Document other = (Document) o;
        // The text is compared null-safely, and the metadata is compared by its map entries.
        return Objects.equals(text, other.text) && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, metadata);
    }

    @Override
    public String toString() {
        return "Document { text = \"" + text + "\", metadata = " + metadata + " }";
    }
}
