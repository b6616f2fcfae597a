package kd.ai.nova.core.data.document;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a source of documents.
 * This interface defines methods for accessing the document's content and metadata.
 */
public interface DocumentSource {
    /**
     * Obtains an InputStream for reading the document's content.
     * It is the responsibility of the caller to close the stream when it is no longer needed.
     *
     * @return An InputStream for reading the content of the document.
     * @throws IOException if an I/O error occurs while obtaining the InputStream.
     */
    InputStream inputStream() throws IOException;

    /**
     * Retrieves the metadata associated with the document.
     *
     * @return The metadata of the document, encapsulated in a {@link Metadata} object.
     */
    Metadata metadata();
}
