package kd.ai.nova.mcp.spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 response: either a result or an error, under the id of the request it answers.
 * The id stays an Object, so a numeric id reads back as the Integer the client keyed its request by.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"request", "response", "notification"}, ignoreUnknown = true)
public record JSONRPCResponse(String jsonrpc, Object id, Object result, JSONRPCError error) implements JSONRPCMessage {

    /** The error member of a failed response. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record JSONRPCError(int code, String message, Object data) {
    }
}
