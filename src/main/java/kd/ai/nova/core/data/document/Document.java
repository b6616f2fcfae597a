package kd.ai.nova.core.data.document;

import java.util.Objects;

import kd.ai.nova.core.data.segment.TextSegment;

/**
 * The text of a parsed document with its metadata.
 */
public class Document {

    private final String text;
    private final Metadata metadata;

    public Document(String text, Metadata metadata) {
        this.text = text;
        this.metadata = metadata == null ? new Metadata() : metadata;
    }

    public static Document from(String text) {
        return new Document(text, new Metadata());
    }

    public static Document from(String text, Metadata metadata) {
        return new Document(text, metadata);
    }

    public String text() {
        return text;
    }

    public Metadata metadata() {
        return metadata;
    }

    public TextSegment toTextSegment() {
        return TextSegment.from(text, metadata.copy());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Document)) {
            return false;
        }
        Document other = (Document) o;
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
