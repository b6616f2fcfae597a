/*
 * Blocking wrapper over McpAsyncClient: each operation calls the matching async method and waits
 * for it through block, which applies this class's own timeout and converts failures into
 * McpError. The async client keeps all state, including the initialized flag, server info and
 * pending requests, so the query methods just delegate. Notification subscriptions are the
 * exception: they attach callbacks to the async streams and return immediately without blocking.
 * Nothing here checks isInitialized before sending a request.
 */
package kd.ai.nova.mcp.client;

import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.McpError;
import kd.ai.nova.mcp.spec.McpSchema;
import kd.ai.nova.mcp.spec.Prompt;
import kd.ai.nova.mcp.spec.Resource;
import kd.ai.nova.mcp.spec.Tool;
import kd.ai.nova.mcp.transport.McpTransport;

import reactor.core.publisher.Mono;

/**
 * MCP Synchronous Client
 * <p>
 * Provides a blocking interface for communicating with an MCP server. Uses the
 * McpAsyncClient methods internally and waits for completion.
 */
public class McpSyncClient {

    /**
     * Either created here from a transport or supplied by the caller; in the second case the
     * caller may keep using the same instance, and both see the same state.
     */
    private final McpAsyncClient asyncClient;

    /**
     * Wait limit for block, independent of the async client's requestTimeout, which is also 30
     * seconds by default. Whichever expires first ends the request, and either expiry surfaces as
     * an internal McpError.
     */
    private Duration timeout = Duration.ofSeconds(30);

    /**
     * Constructs a client using the provided transport.
     *
     * @param transport transport implementation
     */
    public McpSyncClient(McpTransport transport) {
        // The async client built here keeps its default request timeout; timeout(...) below does
        // not change it.
        this.asyncClient = new McpAsyncClient(transport);
    }

    /**
     * Constructs a synchronous wrapper around an async client.
     *
     * @param asyncClient async client
     */
    public McpSyncClient(McpAsyncClient asyncClient) {
        this.asyncClient = asyncClient;
    }

    /**
     * Sets the timeout used when waiting for responses to individual requests.
     *
     * @param timeout timeout duration
     * @return this client
     */
    public McpSyncClient timeout(Duration timeout) {
        // Read on each block call, so the new value applies only to operations started afterwards.
        this.timeout = timeout;
        return this;
    }

    // -------------------------------------------------------------------------
    // Initialization lifecycle
    // -------------------------------------------------------------------------

    /**
     * Sends the initialize request.
     *
     * @param clientInfo client implementation info
     * @param capabilities client capability set
     * @return initialize response
     * @throws McpError if the request fails
     */
    public McpSchema.InitializeResult initialize(
            McpSchema.Implementation clientInfo,
            McpSchema.ClientCapabilities capabilities) throws McpError {
        // Connecting and the initialize round trip both happen inside this one blocking wait, so
        // they share a single timeout window.
        return block(asyncClient.initialize(clientInfo, capabilities));
    }

    /**
     * Sends the notifications/initialized notification.
     *
     * @throws McpError if sending fails
     */
    public void sendInitializedNotification() throws McpError {
        // Waits only for the send to finish, because a notification gets no reply.
        block(asyncClient.sendInitializedNotification());
    }

    /**
     * Sends a ping request.
     *
     * @throws McpError if the request fails
     */
    public void ping() throws McpError {
        block(asyncClient.ping());
    }

    // -------------------------------------------------------------------------
    // Tool operations
    // -------------------------------------------------------------------------

    /** Requests the tool list. */
    public Tool.ListToolsResult listTools() throws McpError {
        return block(asyncClient.listTools());
    }

    /** Requests a page of the tool list. */
    public Tool.ListToolsResult listTools(String cursor) throws McpError {
        return block(asyncClient.listTools(cursor));
    }

    /** Calls a remote tool. */
    public Tool.CallToolResult callTool(String name, Map<String, Object> arguments) throws McpError {
        return block(asyncClient.callTool(name, arguments));
    }

    // -------------------------------------------------------------------------
    // Resource operations
    // -------------------------------------------------------------------------

    /** Requests the resource list. */
    public Resource.ListResourcesResult listResources() throws McpError {
        return block(asyncClient.listResources());
    }

    /** Requests a page of the resource list. */
    public Resource.ListResourcesResult listResources(String cursor) throws McpError {
        return block(asyncClient.listResources(cursor));
    }

    /** Reads resource contents. */
    public Resource.ReadResourceResult readResource(String uri) throws McpError {
        return block(asyncClient.readResource(uri));
    }

    /** Subscribes to resource changes. */
    public void subscribeToResource(String uri) throws McpError {
        // The async Mono completes empty, so block returns null and the value is discarded; only a
        // failure is visible to the caller.
        block(asyncClient.subscribeToResource(uri));
    }

    /** Unsubscribes from resource changes. */
    public void unsubscribeFromResource(String uri) throws McpError {
        block(asyncClient.unsubscribeFromResource(uri));
    }

    /** Requests the resource template list. */
    public Resource.ListResourceTemplatesResult listResourceTemplates() throws McpError {
        return block(asyncClient.listResourceTemplates());
    }

    /** Requests a page of the resource template list. */
    public Resource.ListResourceTemplatesResult listResourceTemplates(String cursor) throws McpError {
        return block(asyncClient.listResourceTemplates(cursor));
    }

    // -------------------------------------------------------------------------
    // Prompt operations
    // -------------------------------------------------------------------------

    /** Requests the prompt list. */
    public Prompt.ListPromptsResult listPrompts() throws McpError {
        return block(asyncClient.listPrompts());
    }

    /** Requests a page of the prompt list. */
    public Prompt.ListPromptsResult listPrompts(String cursor) throws McpError {
        return block(asyncClient.listPrompts(cursor));
    }

    /** Fetches prompt content. */
    public Prompt.GetPromptResult getPrompt(String name, Map<String, Object> arguments) throws McpError {
        return block(asyncClient.getPrompt(name, arguments));
    }

    // -------------------------------------------------------------------------
    // Logging operations
    // -------------------------------------------------------------------------

    /** Sets the server logging level. */
    public void setLoggingLevel(McpSchema.LoggingLevel level) throws McpError {
        block(asyncClient.setLoggingLevel(level));
    }

    // -------------------------------------------------------------------------
    // Notification handling
    // -------------------------------------------------------------------------

    /** Subscribes to all notifications. */
    public void subscribeToNotifications(Consumer<JSONRPCNotification> handler) {
        // Returns right away. The Disposable from subscribe is dropped, so the subscription stays
        // active until the notification stream ends, and the handler runs on whatever thread
        // emits.
        asyncClient.notifications().subscribe(handler::accept);
    }

    /** Subscribes to tools/list_changed notifications. */
    public void subscribeToToolsListChanged(Runnable handler) {
        // The notification itself is discarded; the handler only learns that a change happened.
        asyncClient.toolsListChangedNotifications().subscribe(n -> handler.run());
    }

    /** Subscribes to resources/list_changed notifications. */
    public void subscribeToResourcesListChanged(Runnable handler) {
        asyncClient.resourcesListChangedNotifications().subscribe(n -> handler.run());
    }

    /** Subscribes to resources/updated notifications. */
    public void subscribeToResourceUpdated(
            Consumer<Resource.ResourceUpdatedNotification> handler) {
        // The handler receives the typed object produced by the async client's JSON conversion of
        // the notification params.
        asyncClient.resourceUpdatedNotifications().subscribe(handler::accept);
    }

    /** Subscribes to prompts/list_changed notifications. */
    public void subscribeToPromptsListChanged(Runnable handler) {
        asyncClient.promptsListChangedNotifications().subscribe(n -> handler.run());
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Disconnects from the server.
     *
     * @throws McpError if disconnecting fails
     */
    public void disconnect() throws McpError {
        // The async client's initialized flag is already cleared before this wait starts, even if
        // the disconnect then fails or times out.
        block(asyncClient.disconnect());
    }

    // -------------------------------------------------------------------------
    // Query state
    // -------------------------------------------------------------------------

    /** Returns whether the client has completed initialization. */
    public boolean isInitialized() {
        return asyncClient.isInitialized();
    }

    /** Returns the initialize response with server metadata. */
    public McpSchema.InitializeResult getServerInfo() {
        return asyncClient.getServerInfo();
    }

    // -------------------------------------------------------------------------
    // Internal helper methods
    // -------------------------------------------------------------------------

    /** Executes a Mono synchronously and maps failures to MCP errors. */
    private <T> T block(Mono<T> mono) throws McpError {
        try {
            // Mono.block returns null for an empty Mono and throws a RuntimeException if the
            // timeout elapses or the Mono fails.
            return mono.block(timeout);
        } catch (RuntimeException e) {
            // If the direct cause of the caught exception is an McpError, it is rethrown
            // unchanged, so the server's error details are kept.
            if (e.getCause() instanceof McpError) {
                throw (McpError) e.getCause();
            }
            // Everything else, such as either timeout or a transport failure, becomes an internal
            // error whose message starts with "Operation failed: " and keeps the original
            // exception as its cause.
            throw McpError.internalError("Operation failed: " + e.getMessage(), e);
        }
    }

    /** Returns the underlying async client. */
    public McpAsyncClient getAsyncClient() {
        // Gives access to the reactive streams and to requestTimeout, which this wrapper does not
        // expose itself.
        return asyncClient;
    }
}
