/*
 * Record read and written by Jackson. Null members are left out of the JSON, and the three listed
 * names, along with any unknown property, are ignored when reading. The builder sets jsonrpc to
 * JSONRPC_VERSION and passes the id through unchecked.
 */
package kd.ai.nova.mcp.spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 request: it carries an id, and the peer answers it with a response of the same id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"request", "response", "notification"}, ignoreUnknown = true)
public record JSONRPCRequest(String jsonrpc, Object id, String method, Object params) implements JSONRPCMessage {

    public static class Builder {
        /**
         * Typed Object, so a number or a string can serve as the id. If it is never set it stays
         * null and is dropped from the JSON.
         */
        private Object id;
        private String method;
        private Object params;

        public Builder id(Object id) {
            this.id = id;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder params(Object params) {
            this.params = params;
            return this;
        }

        public JSONRPCRequest build() {
            return new JSONRPCRequest(JSONRPC_VERSION, id, method, params);
        }
    }
}
