/*
 * Common type for JSON-RPC messages that classifies an instance by testing it against the request,
 * response and notification types, and offers a cast to each. The as methods cast without
 * checking, so calling one on the wrong kind throws ClassCastException; callers test with the
 * matching is method first.
 */
package kd.ai.nova.mcp.spec;

/**
 * This is the base interface representing all message types in the JSON-RPC 2.0
 * specification. All messages must include the "jsonrpc" field with value "2.0".
 */
public interface JSONRPCMessage {

	/**
	 * The JSON-RPC version. Must always be "2.0".
	 */
	String JSONRPC_VERSION = "2.0";

	/**
	 * The JSON-RPC version field.
	 */
	String jsonrpc();

	/**
	 * Check if this message is a request.
	 */
	default boolean isRequest() {
		return this instanceof JSONRPCRequest;
	}

	/**
	 * Check if this message is a response.
	 */
	default boolean isResponse() {
		return this instanceof JSONRPCResponse;
	}

	/**
	 * Check if this message is a notification.
	 */
	default boolean isNotification() {
		return this instanceof JSONRPCNotification;
	}

	/**
	 * Cast to request.
	 */
	default JSONRPCRequest asRequest() {
		return (JSONRPCRequest) this;
	}

	/**
	 * Cast to response.
	 */
	default JSONRPCResponse asResponse() {
		return (JSONRPCResponse) this;
	}

	/**
	 * Cast to notification.
	 */
	default JSONRPCNotification asNotification() {
		return (JSONRPCNotification) this;
	}
}
