/*
 * Sends JSON-RPC messages by POSTing each one as JSON to baseUrl plus /mcp; the reply body (JSON
 * or an SSE stream) carries the answers, and a GET stream opened once the initialize reply names a
 * session carries the server's own messages. connect only sets a flag, which sendMessage requires.
 * sendMessage serializes the message, runs the blocking call on Reactor's bounded elastic
 * scheduler, then parses a successful body and pushes the result both into the stream from
 * receiveMessages and to the registered handler. disconnect closes the HTTP client and completes
 * that stream once. sendRequestAndWait bypasses the flag and the stream and returns the parsed
 * response to its caller.
 */
package kd.ai.nova.mcp.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import kd.ai.nova.mcp.json.McpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;
import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.JSONRPCRequest;
import kd.ai.nova.mcp.spec.JSONRPCResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.UnicastProcessor;
import reactor.core.scheduler.Schedulers;
import reactor.util.concurrent.Queues;

/**
 * HTTP transport implementation for MCP (Streamable HTTP).
 * Uses POST for sending requests and receiving responses.
 */
public class HttpTransport implements McpTransport {

	private static final Logger logger = LoggerFactory.getLogger(HttpTransport.class);

	private final McpJsonMapper jsonMapper;
	private final String baseUrl;
	private final CloseableHttpClient httpClient;
	/**
	 * Set by connect and cleared by disconnect through compareAndSet, so repeated calls of either
	 * act at most once per transition.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * A UnicastProcessor admits only one subscriber and queues messages emitted before that
	 * subscriber arrives; receiveMessages returns this same instance, so a second subscriber
	 * receives an error. Its queue takes messages from several threads at once (POST replies and
	 * the GET stream).
	 */
	private final UnicastProcessor<JSONRPCMessage> messageSink = UnicastProcessor.create(Queues.<JSONRPCMessage>unboundedMultiproducer().get());
	private final int connectTimeout;
	private final int socketTimeout;

	/**
	 * Both handlers are plain fields read on the worker thread inside sendMessage; either may be
	 * null, in which case that notification step is skipped.
	 */
	private Consumer<JSONRPCMessage> messageHandler;
	private Consumer<Throwable> errorHandler;
	/**
	 * Session the server assigned in its reply to initialize; sent back on every later request.
	 */
	private volatile String sessionId;

	/**
	 * Create a new HttpTransport with default timeouts.
	 *
	 * @param jsonMapper
	 *            the JSON mapper to use
	 * @param baseUrl
	 *            the base URL of the MCP server
	 */
	public HttpTransport(McpJsonMapper jsonMapper, String baseUrl) {
		this(jsonMapper, baseUrl, 30000, 60000);
	}

	/**
	 * Create a new HttpTransport with custom timeouts.
	 *
	 * @param jsonMapper
	 *            the JSON mapper to use
	 * @param baseUrl
	 *            the base URL of the MCP server
	 * @param connectTimeout
	 *            connection timeout in milliseconds
	 * @param socketTimeout
	 *            socket timeout in milliseconds
	 */
	public HttpTransport(McpJsonMapper jsonMapper, String baseUrl, int connectTimeout, int socketTimeout) {
		this.jsonMapper = jsonMapper;
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;

		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout).build();

		this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * Create a new HttpTransport with a custom HTTP client.
	 *
	 * @param jsonMapper
	 *            the JSON mapper to use
	 * @param baseUrl
	 *            the base URL of the MCP server
	 * @param httpClient
	 *            the HTTP client to use
	 */
	public HttpTransport(McpJsonMapper jsonMapper, String baseUrl, CloseableHttpClient httpClient) {
		this.jsonMapper = jsonMapper;
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		// The supplied client keeps its own request configuration, and disconnect closes it, so
		// other code cannot keep using it after that.
		this.httpClient = httpClient;
		this.connectTimeout = 30000;
		this.socketTimeout = 60000;
	}

	@Override
	public McpJsonMapper getJsonMapper() {
		return jsonMapper;
	}

	@Override
	public Mono<Void> connect() {
		// Nothing happens until the Mono is subscribed; connecting opens no socket and only marks
		// the transport ready.
		return Mono.fromRunnable(() -> {
			if (connected.compareAndSet(false, true)) {
				logger.info("HTTP transport connected to {}", baseUrl);
			}
		});
	}

	@Override
	public Mono<Void> disconnect() {
		return Mono.fromRunnable(() -> {
			if (connected.compareAndSet(true, false)) {
				try {
					// Closing the client releases its connections; completing the sink then
					// signals completion to the receiveMessages subscriber.
					httpClient.close();
				} catch (IOException e) {
					logger.warn("Error closing HTTP client", e);
				}
				messageSink.onComplete();
				logger.info("HTTP transport disconnected");
			}
		});
	}

	@Override
	public boolean isConnected() {
		return connected.get();
	}

	@Override
	public Mono<Void> sendMessage(JSONRPCMessage message) {
		return Mono.<Void>fromRunnable(() -> {
			// The check runs when the Mono is subscribed, not when sendMessage is called, so a
			// send built before connect still succeeds if it is subscribed afterwards.
			if (!connected.get()) {
				throw new IllegalStateException("Transport not connected");
			}

			try {
				post(message, this::emit);
			} catch (Exception e) {
				logger.error("Failed to send HTTP message", e);
				if (errorHandler != null) {
					errorHandler.accept(e);
				}
				throw new RuntimeException("Failed to send message", e);
			}
		}).subscribeOn(Schedulers.boundedElastic());
	}

	@Override
	public Flux<JSONRPCMessage> receiveMessages() {
		// For HTTP, messages arrive via response bodies and the GET event stream
		// We use a sink to emit messages as they're received
		return messageSink;
	}

	@Override
	public void setMessageHandler(Consumer<JSONRPCMessage> handler) {
		this.messageHandler = handler;
	}

	@Override
	public void setErrorHandler(Consumer<Throwable> errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public String getTransportType() {
		return "http";
	}

	/**
	 * Get the base URL of the server.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Send a request and wait for the response directly.
	 * This is a convenience method for request-response pattern.
	 *
	 * @param request
	 *            the JSON-RPC request
	 * @return the JSON-RPC response
	 */
	public JSONRPCResponse sendRequestAndWait(JSONRPCRequest request) {
		try {
			List<String> replies = new ArrayList<>();
			post(request, replies::add);
			for (String json : replies) {
				if (deserializeMessage(json) instanceof JSONRPCResponse response) {
					return response;
				}
			}
			throw new RuntimeException("Empty response from server");
		} catch (Exception e) {
			// Every failure, including those thrown by post and JSON errors, leaves as a
			// RuntimeException carrying the cause; the error handler and the stream are never
			// involved.
			throw new RuntimeException("Failed to send request", e);
		}
	}

	/**
	 * POSTs one message with both Accept types and the session id once known, and hands each
	 * message of the reply to the handler: the whole body, or one per data: line of an SSE body.
	 */
	private void post(JSONRPCMessage message, Consumer<String> reply) throws IOException {
		String url = baseUrl + "/mcp";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("Accept", "application/json, text/event-stream");
		if (sessionId != null) {
			httpPost.setHeader("Mcp-Session-Id", sessionId);
		}

		String json = jsonMapper.toJson(message);
		httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

		logger.debug("Sending HTTP POST to {}: {}", url, json);

		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
			int statusCode = response.getStatusLine().getStatusCode();
			keepSession(response);
			HttpEntity entity = response.getEntity();
			// A reply without a body counts as sent, whatever its status.
			if (entity == null) {
				return;
			}
			String responseBody = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			logger.debug("HTTP response status {}: {}", statusCode, responseBody);

			// Only 2xx bodies are parsed. Any other status throws, and the caller's catch reports
			// it and rethrows it wrapped, with this exception as the cause.
			if (statusCode < 200 || statusCode >= 300) {
				throw new RuntimeException("HTTP request failed with status " + statusCode + ": " + responseBody);
			}
			if (entity.getContentType() != null
					&& entity.getContentType().getValue().startsWith("text/event-stream")) {
				forEachData(responseBody.lines(), reply);
			} else if (!responseBody.isEmpty()) {
				reply.accept(responseBody);
			}
		}
	}

	/**
	 * The same message goes to both the stream and the handler, so a consumer registered in both
	 * places sees it twice.
	 */
	private void emit(String json) {
		try {
			JSONRPCMessage message = deserializeMessage(json);
			if (message != null) {
				messageSink.onNext(message);
				if (messageHandler != null) {
					messageHandler.accept(message);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to parse response: {}", json, e);
		}
	}

	private static void forEachData(Stream<String> lines, Consumer<String> handler) {
		lines.filter(line -> line.startsWith("data:") && !line.substring(5).isBlank())
				.forEach(line -> handler.accept(line.substring(5).trim()));
	}

	/**
	 * Keeps the session id of the initialize reply and then opens the GET stream on which the
	 * server sends what belongs to no request (list changes, log messages, resource updates). It is
	 * opened before the reply is handed on, so nothing the server sends after initialize is missed.
	 */
	private void keepSession(CloseableHttpResponse response) {
		Header header = response.getFirstHeader("Mcp-Session-Id");
		if (header == null || sessionId != null) {
			return;
		}
		sessionId = header.getValue();
		HttpGet httpGet = new HttpGet(baseUrl + "/mcp");
		httpGet.setHeader("Accept", "text/event-stream");
		httpGet.setHeader("Mcp-Session-Id", sessionId);
		// The stream may stay silent for long, so it has no read timeout.
		httpGet.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(0).build());
		try {
			CloseableHttpResponse stream = httpClient.execute(httpGet);
			if (stream.getStatusLine().getStatusCode() != 200 || stream.getEntity() == null) {
				logger.info("Server offers no event stream: {}", stream.getStatusLine());
				stream.close();
				return;
			}
			Thread reader = new Thread(() -> {
				try (stream; BufferedReader in = new BufferedReader(
						new InputStreamReader(stream.getEntity().getContent(), StandardCharsets.UTF_8))) {
					forEachData(in.lines(), this::emit);
				} catch (Exception e) {
					// Closing the client on disconnect ends the stream with an error.
					if (connected.get()) {
						logger.warn("HTTP event stream closed", e);
					}
				}
			}, "MCP-HTTP-Reader");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			logger.warn("Failed to open HTTP event stream", e);
		}
	}

	/**
	 * Classifies by the message's own keys, so a field nested inside params or result does not
	 * count. {"jsonrpc":"2.0","method":"ping"} becomes a notification; {"id":1,"result":{}} becomes
	 * a response; a message with both method and id but no result or error returns null and is only
	 * logged.
	 */
	private JSONRPCMessage deserializeMessage(String json) {
		// Try to determine message type
		Map<?, ?> fields = jsonMapper.fromJson(json, Map.class);
		if (fields.containsKey("method") && !fields.containsKey("id")) {
			// Notification
			return jsonMapper.fromJson(json, JSONRPCNotification.class);
		} else if (fields.containsKey("result") || fields.containsKey("error")) {
			// Response
			return jsonMapper.fromJson(json, JSONRPCResponse.class);
		} else {
			// Anything else is not handled
			logger.warn("Unknown message type: {}", json);
			return null;
		}
	}
}
