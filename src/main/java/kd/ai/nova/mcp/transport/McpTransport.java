package kd.ai.nova.mcp.transport;

import java.util.function.Consumer;

import kd.ai.nova.mcp.json.McpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * MCP Transport layer abstraction.
 * Handles the underlying communication between client and server.
 */
public interface McpTransport {

	/**
	 * Get the JSON mapper used by this transport.
	 */
	McpJsonMapper getJsonMapper();

	/**
	 * Connect the transport.
	 * Must be called before sending/receiving messages.
	 *
	 * @return a Mono that completes when the transport is connected
	 */
	Mono<Void> connect();

	/**
	 * Disconnect the transport and release resources.
	 *
	 * @return a Mono that completes when the transport is disconnected
	 */
	Mono<Void> disconnect();

	/**
	 * Check if the transport is currently connected.
	 */
	boolean isConnected();

	/**
	 * Send a JSON-RPC message through the transport.
	 *
	 * @param message
	 *            the message to send
	 * @return a Mono that completes when the message is sent
	 */
	Mono<Void> sendMessage(JSONRPCMessage message);

	/**
	 * Receive a stream of JSON-RPC messages from the transport.
	 * Messages include both responses and notifications from the server.
	 *
	 * @return a Flux of received messages
	 */
	Flux<JSONRPCMessage> receiveMessages();

	/**
	 * Set the message handler for incoming messages.
	 * This is called when the transport receives a message (response or notification).
	 *
	 * @param handler
	 *            the message handler
	 */
	void setMessageHandler(Consumer<JSONRPCMessage> handler);

	/**
	 * Set the error handler for transport errors.
	 *
	 * @param errorHandler
	 *            the error handler
	 */
	void setErrorHandler(Consumer<Throwable> errorHandler);

	/**
	 * Get the transport type identifier.
	 */
	String getTransportType();
}
