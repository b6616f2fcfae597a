package kd.ai.nova.exceptions;

/**
 * Thrown when a tool fails; unchecked, so it passes through observed suppliers to the tool loop,
 * which turns it into text for the model.
 */
public class ToolExecutionException extends NovaException {

    public ToolExecutionException(String message) {
        super(message);
    }

    public ToolExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
