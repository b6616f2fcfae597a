/*
 * Single-method contract that turns document content read from an InputStream into a Document,
 * leaving the supported format to each implementation.
 */
package kd.ai.nova.core.data.document;

import java.io.InputStream;

public interface DocumentParser {

    /**
     * Parses the provided InputStream and converts it into a Document object.
     *
     * @param inputStream the InputStream containing the document data to be parsed
     * @return a Document object representing the parsed content
     */
    Document parse(InputStream inputStream);
}
