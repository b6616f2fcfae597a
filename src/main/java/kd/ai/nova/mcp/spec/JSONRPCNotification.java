/*
 * Record read and written by Jackson. Null members are left out of the JSON, and the three listed
 * names, along with any unknown property, are ignored when reading. The builder sets jsonrpc to
 * JSONRPC_VERSION, so callers give only the method and params.
 */
package kd.ai.nova.mcp.spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 notification: a method call without an id, which gets no reply.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"request", "response", "notification"}, ignoreUnknown = true)
public record JSONRPCNotification(String jsonrpc, String method, Object params) implements JSONRPCMessage {

    public static class Builder {
        private String method;
        private Object params;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder params(Object params) {
            this.params = params;
            return this;
        }

        /**
         * Params left unset stay null, and NON_NULL then drops them from the serialized JSON.
         */
        public JSONRPCNotification build() {
            return new JSONRPCNotification(JSONRPC_VERSION, method, params);
        }
    }
}
