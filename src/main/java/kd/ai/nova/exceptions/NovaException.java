package kd.ai.nova.exceptions;

/**
 * Base unchecked exception of the library.
 */
public class NovaException extends RuntimeException {

    public NovaException(String message) {
        super(message);
    }

    public NovaException(String message, Throwable cause) {
        super(message, cause);
    }
}
