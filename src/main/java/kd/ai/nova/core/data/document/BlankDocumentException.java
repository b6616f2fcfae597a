/*
 * Signals a blank document, always with the fixed message set in the constructor.
 */
package kd.ai.nova.core.data.document;

import kd.ai.nova.exceptions.NovaException;

public class BlankDocumentException extends NovaException {
    public BlankDocumentException() {
        super("The document is blank");
    }
}
