package kd.ai.nova.mcp.spec;

/**
 * Checked exception for a failed MCP operation: a JSON-RPC error from the server, or a local
 * failure reported as an internal error.
 */
public class McpError extends Exception {

    private static final long serialVersionUID = 1L;

    /** JSON-RPC code of an internal error. */
    public static final int INTERNAL_ERROR = -32603;

    private final transient JSONRPCResponse.JSONRPCError error;

    public McpError(JSONRPCResponse.JSONRPCError error) {
        super(error.message());
        this.error = error;
    }

    private McpError(JSONRPCResponse.JSONRPCError error, Throwable cause) {
        super(error.message(), cause);
        this.error = error;
    }

    public static McpError internalError(String message, Throwable cause) {
        return new McpError(new JSONRPCResponse.JSONRPCError(INTERNAL_ERROR, message, null), cause);
    }

    public int getCode() {
        return error.code();
    }
}
