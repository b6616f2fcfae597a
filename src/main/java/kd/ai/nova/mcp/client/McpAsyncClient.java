/*
 * Implements a JSON-RPC request/response client for an MCP server on top of a McpTransport,
 * returning Reactor Mono and Flux values. Each request gets an increasing integer id, and a
 * MonoProcessor is parked in pendingRequests under that id. The handler installed on the transport
 * in the constructor completes that processor when a response with the same id arrives, and the
 * chain built by sendRequest removes the entry when it terminates or is cancelled. Results arrive
 * as untyped payloads and are turned into typed results by writing them to JSON and reading them
 * back with the transport's mapper. Notifications never pass through pendingRequests; they are read from the
 * transport's message stream separately.
 */
package kd.ai.nova.mcp.client;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.nova.mcp.json.McpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;
import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.JSONRPCRequest;
import kd.ai.nova.mcp.spec.JSONRPCResponse;
import kd.ai.nova.mcp.spec.McpError;
import kd.ai.nova.mcp.spec.McpSchema;
import kd.ai.nova.mcp.spec.Prompt;
import kd.ai.nova.mcp.spec.Resource;
import kd.ai.nova.mcp.spec.Tool;
import kd.ai.nova.mcp.transport.McpTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoProcessor;

/**
 * MCP Asynchronous Client
 * <p>
 * Provides a reactive, non-blocking interface for communicating with an MCP
 * server. All operations return Reactor Mono or Flux types.
 */
public class McpAsyncClient {

    private static final Logger logger = LoggerFactory.getLogger(McpAsyncClient.class);

    /**
     * Default wait for a single response; it applies unless requestTimeout replaces it.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final McpTransport transport;
    /**
     * Same mapper the transport exposes; used here only to convert untyped results and
     * notification params into typed objects.
     */
    private final McpJsonMapper jsonMapper;
    /**
     * Starts at 0 and is incremented before use, so the first request id is 1, the second 2, and
     * so on; after Integer.MAX_VALUE requests the value wraps to negative numbers.
     */
    private final AtomicInteger requestIdCounter = new AtomicInteger(0);
    /**
     * In-flight requests keyed by the Integer id from generateRequestId; a response completes a
     * sink only if its id equals that key. A concurrent map is used because sendRequest callers
     * and the transport's message handler both add and remove entries.
     */
    private final Map<Object, MonoProcessor<JSONRPCResponse>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Set true only after a successful initialize, and set false again by disconnect.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds the last successful initialize result; disconnect does not clear it.
     */
    private final AtomicReference<McpSchema.InitializeResult> serverInfo = new AtomicReference<>();
    /**
     * The transport's stream admits a single subscriber, so every notification stream shares this
     * one subscription; it starts with the first subscriber and is never cancelled.
     */
    private final Flux<JSONRPCMessage> inbound;

    /**
     * Not volatile, and read when sendRequest builds its chain, so a change affects only requests
     * created afterwards.
     */
    private Duration requestTimeout = DEFAULT_TIMEOUT;

    /**
     * Constructs a client using the provided transport.
     *
     * @param transport transport implementation
     */
    public McpAsyncClient(McpTransport transport) {
        this.transport = transport;
        this.jsonMapper = transport.getJsonMapper();
        this.inbound = transport.receiveMessages().publish().autoConnect();
        // Registered once at construction, so the handler is already installed when the first
        // request is sent.
        setupMessageHandler();
    }

    /**
     * Sets the timeout used when waiting for responses to individual requests.
     *
     * @param timeout timeout duration
     * @return this client
     */
    public McpAsyncClient requestTimeout(Duration timeout) {
        // Accepts any Duration. It is applied per request with Mono.timeout and is separate from
        // any timeout a caller adds to the returned Mono.
        this.requestTimeout = timeout;
        return this;
    }

    // -------------------------------------------------------------------------
    // Initialization lifecycle
    // -------------------------------------------------------------------------

    /**
     * Sends the initialize request to the server.
     *
     * @param clientInfo client implementation info
     * @param capabilities client capability set
     * @return initialize response
     */
    public Mono<McpSchema.InitializeResult> initialize(
            McpSchema.Implementation clientInfo,
            McpSchema.ClientCapabilities capabilities) {
        // Nothing happens until the returned Mono is subscribed. The transport connects first,
        // then the request is built inside defer so it is created only after connect completes,
        // and the response is checked for an error before conversion.
        return transport.connect()
                .then(Mono.defer(() -> {
                    McpSchema.InitializeRequest initRequest = new McpSchema.InitializeRequest.Builder()
                            .protocolVersion("2025-03-26")
                            .capabilities(capabilities)
                            .clientInfo(clientInfo)
                            .build();

                    return sendRequest("initialize", initRequest);
                }))
                .flatMap(response -> {
                    if (response.error() != null) {
                        return Mono.error(new McpError(response.error()));
                    }

                    // response.result() is an untyped value; writing it to JSON and reading it
                    // back yields the typed InitializeResult. Every typed operation below uses the
                    // same round trip.
                    McpSchema.InitializeResult result = jsonMapper.fromJson(
                            jsonMapper.toJson(response.result()),
                            McpSchema.InitializeResult.class);

                    // State changes only on this success path; an error response or a conversion
                    // failure leaves initialized false and serverInfo unchanged.
                    serverInfo.set(result);
                    initialized.set(true);

                    logger.info("Initialized MCP client with server: {}", result.getServerInfo());
                    return Mono.just(result);
                });
    }

    /**
     * Sends the notifications/initialized notification.
     *
     * @return completion signal
     */
    public Mono<Void> sendInitializedNotification() {
        // A notification has no id and gets no reply, so this completes as soon as the transport
        // finishes sending.
        return sendNotification("notifications/initialized", null);
    }

    /**
     * Sends a ping request.
     *
     * @return completion signal
     */
    public Mono<Void> ping() {
        // Only the absence of an error matters here; any result payload is ignored and the Mono
        // completes empty.
        return sendRequest("ping", null)
                .flatMap(response -> {
                    if (response.error() != null) {
                        return Mono.error(new McpError(response.error()));
                    }
                    return Mono.empty();
                });
    }

    // -------------------------------------------------------------------------
    // Tool operations
    // -------------------------------------------------------------------------

    /** Requests the tool list. */
    public Mono<Tool.ListToolsResult> listTools() {
        return listTools(null);
    }
    /** Requests a page of the tool list. */
    public Mono<Tool.ListToolsResult> listTools(String cursor) {
        // Example: listTools(null) leaves the map empty and sends null params, while
        // listTools("abc") sends params {cursor: "abc"}. listResources, listResourceTemplates and
        // listPrompts handle the cursor the same way.
        Map<String, Object> params = new HashMap<>();
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        // parseResponse turns an error response into an McpError before the result is converted,
        // so an error never reaches the JSON round trip.
        return sendRequest("tools/list", params.isEmpty() ? null : params)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Tool.ListToolsResult.class));
    }

    /** Calls a remote tool. */
    public Mono<Tool.CallToolResult> callTool(String name, Map<String, Object> arguments) {
        Tool.CallToolRequest request = new Tool.CallToolRequest.Builder()
                .name(name)
                .arguments(arguments)
                .build();

        // The request object is sent as params; the response goes through the same error check and
        // conversion as the list calls.
        return sendRequest("tools/call", request)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Tool.CallToolResult.class));
    }

    // -------------------------------------------------------------------------
    // Resource operations
    // -------------------------------------------------------------------------

    /** Requests the resource list. */
    public Mono<Resource.ListResourcesResult> listResources() {
        return listResources(null);
    }

    /** Requests a page of the resource list. */
    public Mono<Resource.ListResourcesResult> listResources(String cursor) {
        Map<String, Object> params = new HashMap<>();
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        return sendRequest("resources/list", params.isEmpty() ? null : params)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Resource.ListResourcesResult.class));
    }

    /** Reads resource contents. */
    public Mono<Resource.ReadResourceResult> readResource(String uri) {
        Resource.ReadResourceRequest request = new Resource.ReadResourceRequest(uri);

        return sendRequest("resources/read", request)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Resource.ReadResourceResult.class));
    }

    /** Subscribes to resource changes. */
    public Mono<Void> subscribeToResource(String uri) {
        Resource.SubscribeRequest request = new Resource.SubscribeRequest(uri);

        // On success the Mono completes empty and the server's result payload is discarded.
        return sendRequest("resources/subscribe", request)
                .flatMap(response -> {
                    if (response.error() != null) {
                        return Mono.error(new McpError(response.error()));
                    }
                    return Mono.empty();
                });
    }

    /** Unsubscribes from resource changes. */
    public Mono<Void> unsubscribeFromResource(String uri) {
        Resource.UnsubscribeRequest request = new Resource.UnsubscribeRequest(uri);

        return sendRequest("resources/unsubscribe", request)
                .flatMap(response -> {
                    if (response.error() != null) {
                        return Mono.error(new McpError(response.error()));
                    }
                    return Mono.empty();
                });
    }

    /** Requests the resource template list. */
    public Mono<Resource.ListResourceTemplatesResult> listResourceTemplates() {
        return listResourceTemplates(null);
    }

    /** Requests a page of the resource template list. */
    public Mono<Resource.ListResourceTemplatesResult> listResourceTemplates(String cursor) {
        Map<String, Object> params = new HashMap<>();
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        return sendRequest("resources/templates/list", params.isEmpty() ? null : params)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Resource.ListResourceTemplatesResult.class));
    }

    // -------------------------------------------------------------------------
    // Prompt operations
    // -------------------------------------------------------------------------

    /** Requests the prompt list. */
    public Mono<Prompt.ListPromptsResult> listPrompts() {
        return listPrompts(null);
    }

    /** Requests a page of the prompt list. */
    public Mono<Prompt.ListPromptsResult> listPrompts(String cursor) {
        Map<String, Object> params = new HashMap<>();
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        return sendRequest("prompts/list", params.isEmpty() ? null : params)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Prompt.ListPromptsResult.class));
    }

    /** Fetches prompt content. */
    public Mono<Prompt.GetPromptResult> getPrompt(String name, Map<String, Object> arguments) {
        Prompt.GetPromptRequest request = new Prompt.GetPromptRequest.Builder()
                .name(name)
                .arguments(arguments)
                .build();

        return sendRequest("prompts/get", request)
                .flatMap(this::parseResponse)
                .map(result -> jsonMapper.fromJson(
                        jsonMapper.toJson(result),
                        Prompt.GetPromptResult.class));
    }

    // -------------------------------------------------------------------------
    // Logging operations
    // -------------------------------------------------------------------------

    /** Sets the server logging level. */
    public Mono<Void> setLoggingLevel(McpSchema.LoggingLevel level) {
        Map<String, Object> params = new HashMap<>();
        // The level is sent as its enum name() string; a null level throws NullPointerException
        // right here, when the method is called, before any request is built.
        params.put("level", level.name());

        return sendRequest("logging/setLevel", params)
                .flatMap(response -> {
                    if (response.error() != null) {
                        return Mono.error(new McpError(response.error()));
                    }
                    return Mono.empty();
                });
    }

    // -------------------------------------------------------------------------
    // Notifications
    // -------------------------------------------------------------------------

    /** Streams all server notifications. */
    public Flux<JSONRPCNotification> notifications() {
        // Each call builds a new pipeline on the shared inbound stream and keeps only
        // notification messages; responses to requests are matched by the message handler instead.
        return inbound
                .filter(JSONRPCMessage::isNotification)
                .map(JSONRPCMessage::asNotification);
    }

    /** Streams tools/list_changed notifications. */
    public Flux<JSONRPCNotification> toolsListChangedNotifications() {
        return notifications()
                .filter(n -> "notifications/tools/list_changed".equals(n.method()));
    }

    /** Streams resources/list_changed notifications. */
    public Flux<JSONRPCNotification> resourcesListChangedNotifications() {
        return notifications()
                .filter(n -> "notifications/resources/list_changed".equals(n.method()));
    }

    /** Streams resources/updated notifications. */
    public Flux<Resource.ResourceUpdatedNotification> resourceUpdatedNotifications() {
        // The params object goes through the same JSON round trip as request results to become a
        // ResourceUpdatedNotification.
        return notifications()
                .filter(n -> "notifications/resources/updated".equals(n.method()))
                .map(n -> jsonMapper.fromJson(
                        jsonMapper.toJson(n.params()),
                        Resource.ResourceUpdatedNotification.class));
    }

    /** Streams prompts/list_changed notifications. */
    public Flux<JSONRPCNotification> promptsListChangedNotifications() {
        return notifications()
                .filter(n -> "notifications/prompts/list_changed".equals(n.method()));
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Disconnects from the server.
     *
     * @return completion signal
     */
    public Mono<Void> disconnect() {
        // The flag is cleared as soon as disconnect() is called, before the returned Mono is
        // subscribed and regardless of whether the disconnect succeeds.
        initialized.set(false);
        return transport.disconnect();
    }

    // -------------------------------------------------------------------------
    // Query state
    // -------------------------------------------------------------------------

    /** Returns whether the client has completed initialization. */
    public boolean isInitialized() {
        return initialized.get();
    }

    /** Returns the initialize response with server metadata. */
    public McpSchema.InitializeResult getServerInfo() {
        return serverInfo.get();
    }

    // -------------------------------------------------------------------------
    // Private helper methods
    // -------------------------------------------------------------------------

    /** Sets up the incoming-message handler. */
    private void setupMessageHandler() {
        // Only responses are handled here; this handler ignores every other message kind.
        transport.setMessageHandler(message -> {
            if (message.isResponse()) {
                JSONRPCResponse response = message.asResponse();
                // remove rather than get, so a second response with the same id finds nothing and
                // is only logged.
                MonoProcessor<JSONRPCResponse> sink = pendingRequests.remove(response.id());
                if (sink != null) {
                    // Completing the processor delivers the response to the Mono returned by
                    // sendRequest. A MonoProcessor keeps its value, so a response that arrives
                    // before that Mono is subscribed is still delivered.
                    sink.onNext(response);
                } else {
                    logger.warn("Received response for unknown request id: {}", response.id());
                }
            }
        });
    }

    /** Sends a JSON-RPC request and returns its response. */
    private Mono<JSONRPCResponse> sendRequest(String method, Object params) {
        Object id = generateRequestId();

        JSONRPCRequest request = new JSONRPCRequest.Builder()
                .id(id)
                .method(method)
                .params(params)
                .build();

        MonoProcessor<JSONRPCResponse> responseSink = MonoProcessor.create();

        // The sink is registered when the Mono is subscribed, before the message is sent, so it is
        // already in the map when the response comes back, and a Mono never subscribed leaves
        // nothing behind. The response is awaited only after the send completes. The timeout
        // covers both the send and the wait, counted from subscription, and fails with
        // TimeoutException. doFinally removes the entry on success, error, timeout or
        // cancellation; it is the only removal when no response ever arrives. Example: with the
        // 30-second default and a silent server, the Mono errors after 30 seconds and the id
        // leaves the map.
        return Mono.defer(() -> {
                    pendingRequests.put(id, responseSink);
                    return transport.sendMessage(request).then(responseSink);
                })
                .timeout(requestTimeout)
                .doFinally(signal -> pendingRequests.remove(id));
    }

    /** Sends a JSON-RPC notification. */
    private Mono<Void> sendNotification(String method, Object params) {
        // No id is generated and nothing is added to pendingRequests.
        JSONRPCNotification notification = new JSONRPCNotification.Builder()
                .method(method)
                .params(params)
                .build();

        return transport.sendMessage(notification);
    }

    /** Generates the next request identifier. */
    private Object generateRequestId() {
        // The int is boxed to an Integer, and that same object serves as both the request id and
        // the pendingRequests key.
        return requestIdCounter.incrementAndGet();
    }

    /** Converts a JSON-RPC response into a result payload or MCP error. */
    private Mono<Object> parseResponse(JSONRPCResponse response) {
        // An error always wins: a response carrying an error is never converted, even if it also
        // has a result.
        if (response.error() != null) {
            return Mono.error(new McpError(response.error()));
        }
        return Mono.just(response.result());
    }
}
