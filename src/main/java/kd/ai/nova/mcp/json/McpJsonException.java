/*
 * Unchecked exception that the JSON mapper layer raises when serializing, parsing or converting
 * fails, usually wrapping the underlying library error as its cause.
 */
package kd.ai.nova.mcp.json;

/**
 * Exception thrown when JSON serialization or deserialization fails.
 */
public class McpJsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public McpJsonException(String message) {
        super(message);
    }

    public McpJsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public McpJsonException(Throwable cause) {
        super(cause);
    }
}
