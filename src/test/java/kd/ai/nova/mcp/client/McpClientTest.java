/*
 * Runs McpSyncClient against a Node-hosted MCP server over stdio, SSE and streamable HTTP, and
 * also drives StdioTransport, HttpTransport and McpAsyncClient directly. The two HTTP hosts start
 * once for the class on free loopback ports, and every test builds URLs from those ports.
 * client(kind) picks a transport, starting a fresh stdio host process when needed, and records
 * both the client and the process for cleanup after each test. connect() performs initialize and
 * then the initialized notification, which most tests need before they use the session. The
 * transport-level tests check session ids, concurrent replies, message classification and
 * pending-request bookkeeping.
 */
package kd.ai.nova.mcp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.ai.nova.mcp.json.jackson.JacksonMcpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;
import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.JSONRPCRequest;
import kd.ai.nova.mcp.spec.JSONRPCResponse;
import kd.ai.nova.mcp.spec.McpError;
import kd.ai.nova.mcp.spec.McpSchema;
import kd.ai.nova.mcp.spec.Prompt;
import kd.ai.nova.mcp.spec.Resource;
import kd.ai.nova.mcp.spec.Tool;
import kd.ai.nova.mcp.transport.HttpTransport;
import kd.ai.nova.mcp.transport.McpTransport;
import kd.ai.nova.mcp.transport.SseTransport;
import kd.ai.nova.mcp.transport.StdioTransport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import reactor.core.publisher.Flux;

/**
 * Runs the client against the real server-everything host (installed by .ci/run into .mcp-host/)
 * over each transport: stdio on a process of its own per test, sse and streamableHttp on one
 * server each, bound to a free loopback port.
 */
class McpClientTest {

    /**
     * Resolved against the working directory and passed to node as the script to run after the
     * preloaded loopback module.
     */
    private static final String HOST = ".mcp-host/node_modules/@modelcontextprotocol/server-everything/dist/index.js";
    /**
     * A static resource that the host lists, serves and accepts subscriptions for, so several
     * tests can use it.
     */
    private static final String DOC = "demo://resource/static/document/architecture.md";

    /**
     * Holds only the two HTTP host processes, which live for the whole class and are killed in
     * stopHosts.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * Set by startHosts before any test runs; a value of 0 would mean the hosts were never
     * started.
     */
    private static int ssePort;
    private static int httpPort;

    /**
     * JUnit creates a new test instance for each test method by default, so these lists start
     * empty in every test.
     */
    private final List<McpSyncClient> clients = new ArrayList<>();
    private final List<Process> stdioHosts = new ArrayList<>();

    @BeforeAll
    static void startHosts() throws Exception {
        // The two hosts get separate free ports, because each startHttpHost call asks the OS for
        // its own port.
        ssePort = startHttpHost("sse");
        httpPort = startHttpHost("streamableHttp");
    }

    @AfterAll
    static void stopHosts() {
        processes.forEach(Process::destroyForcibly);
    }

    @AfterEach
    void disconnect() throws McpError {
        // Clients disconnect first, so the stdio hosts are still alive during disconnect; they are
        // killed afterwards.
        for (McpSyncClient client : clients) {
            client.disconnect();
        }
        stdioHosts.forEach(Process::destroyForcibly);
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void initializeThenInitializedNotification(String kind) throws Exception {
        // Uses client() rather than connect(), so the test can observe the state between
        // initialize and the initialized notification.
        McpSyncClient client = client(kind);
        McpSchema.InitializeResult result = client.initialize(
                new McpSchema.Implementation("test-client", "1.0"), new McpSchema.ClientCapabilities());

        assertEquals("mcp-servers/everything", result.getServerInfo().name());
        // The version the host answers with; the transport tests below request the same version.
        assertEquals("2025-03-26", result.getProtocolVersion());
        assertTrue(client.isInitialized());
        // The host adds its task tool only once it has the initialized notification.
        assertFalse(toolNames(client).contains("simulate-research-query"));
        client.sendInitializedNotification();
        assertTrue(toolNames(client).contains("simulate-research-query"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void ping(String kind) throws Exception {
        // There is no assertion: if the host does not answer, ping throws and the test fails.
        connect(kind).ping();
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void listAndCallEchoTool(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        assertTrue(toolNames(client).contains("echo"));

        // The Map becomes the tool's JSON arguments, so the echo tool receives message=hello.
        Tool.CallToolResult result = client.callTool("echo", Map.of("message", "hello"));
        assertEquals("text", result.content().get(0).type());
        assertEquals("Echo: hello", result.content().get(0).text());
        // A failing tool comes back as a result flagged isError, not as an McpError.
        assertEquals(Boolean.TRUE, client.callTool("no-such-tool", Map.of()).isError());
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void listAndReadResource(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        // Listing first proves the URI is advertised before the test reads it.
        assertTrue(client.listResources().resources().stream().anyMatch(r -> DOC.equals(r.uri())));

        Resource.ResourceContents contents = client.readResource(DOC).contents().get(0);
        assertEquals(DOC, contents.uri());
        assertTrue(contents.text().contains("Architecture"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void listResourceTemplates(String kind) throws Exception {
        // Only the prefix is checked, so the part of the template after it may change.
        assertTrue(connect(kind).listResourceTemplates().resourceTemplates().stream()
                .anyMatch(t -> t.uriTemplate().startsWith("demo://resource/dynamic/text/")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void listAndGetPrompt(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        // If the host stops offering args-prompt, orElseThrow fails the test.
        Prompt args = client.listPrompts().prompts().stream()
                .filter(p -> p.name().equals("args-prompt")).findFirst().orElseThrow();
        assertEquals("city", args.arguments().get(0).name());

        Prompt.GetPromptResult result = client.getPrompt("args-prompt", Map.of("city", "Paris"));
        assertEquals("user", result.messages().get(0).role());
        // The host fills its template with the city argument.
        assertEquals("What's weather in Paris?", result.messages().get(0).content().text());
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void setLoggingLevel(String kind) throws Exception {
        // The host rejects any level that is not a lowercase wire name.
        connect(kind).setLoggingLevel(McpSchema.LoggingLevel.warning);
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void notificationsReachEverySubscriber(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        CompletableFuture<Resource.ResourceUpdatedNotification> updated = new CompletableFuture<>();
        CompletableFuture<Object> logged = new CompletableFuture<>();
        // complete takes only the first update; the updates that follow every 5 s leave the
        // completed future unchanged.
        client.subscribeToResourceUpdated(updated::complete);
        // This subscriber sees every notification, so it filters down to logging messages.
        // Together with the subscriber above, it shows that one session feeds both kinds of
        // subscription.
        client.subscribeToNotifications(n -> {
            if (n.method().equals("notifications/message")) {
                logged.complete(n.params());
            }
        });

        // The host logs each subscribe, then sends an update for each subscribed resource at once
        // and every 5 s.
        client.subscribeToResource(DOC);
        // Turns on the host's update timer, so the subscribed document produces an update
        // notification.
        client.callTool("toggle-subscriber-updates", Map.of());
        // The 10 s bound is longer than the 5 s interval, so even a missed first update would
        // still be followed by a later one within the wait.
        assertEquals(DOC, updated.get(10, TimeUnit.SECONDS).uri());
        assertTrue(logged.get(10, TimeUnit.SECONDS).toString().contains(DOC));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void serverErrorSurfacesAsMcpError(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        McpError error = assertThrows(McpError.class, () -> client.getPrompt("no-such-prompt", Map.of()));
        // -32602 is the JSON-RPC invalid-params code, which the host uses for an unknown prompt
        // name.
        assertEquals(-32602, error.getCode());
        assertTrue(error.getMessage().contains("no-such-prompt"));
        // The session stays usable after an error.
        client.ping();
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void disconnectEndsTheSession(String kind) throws Exception {
        McpSyncClient client = connect(kind);
        client.disconnect();

        assertFalse(client.isInitialized());
        McpError error = assertThrows(McpError.class, client::ping);
        // After disconnect, the call fails at once with INTERNAL_ERROR from the transport instead
        // of waiting for the 15 s timeout.
        assertEquals(McpError.INTERNAL_ERROR, error.getCode());
        assertTrue(error.getMessage().contains("Transport not connected"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stdio", "sse", "streamableHttp"})
    void replyWhoseTextHoldsMethodReachesTheCaller(String kind) throws Exception {
        // Naming the file method puts that word into the reply's content, so the reply must still
        // reach this call as its response. The data URI is only input for the host to compress.
        Tool.CallToolResult result = connect(kind).callTool("gzip-file-as-resource",
                Map.of("name", "method", "data", "data:text/plain;base64,aGVsbG8="));
        // A content block of type resource_link shows that the tool's own reply was parsed and
        // returned.
        assertEquals("resource_link", result.content().get(0).type());
    }

    @Test
    void sseStreamQuietLongerThanTheSocketTimeoutStaysUsable() throws Exception {
        // The test name calls the last transport argument the socket timeout. The 2500 ms sleep is
        // longer than that 1500, so the SSE stream stays quiet past it.
        McpSyncClient client = new McpSyncClient(
                new SseTransport(new JacksonMcpJsonMapper(), "http://127.0.0.1:" + ssePort, 3000, 1500));
        clients.add(client);
        client.initialize(new McpSchema.Implementation("test-client", "1.0"), new McpSchema.ClientCapabilities());
        Thread.sleep(2500);
        // A ping answered after the quiet period shows the session survived it.
        client.ping();
    }

    @Test
    void treeToValueKeepsGenericTypes() throws Exception {
        JacksonMcpJsonMapper mapper = new JacksonMcpJsonMapper();
        // The anonymous TypeReference subclass captures List<Tool>, so getType keeps the element
        // type and the elements become Tool rather than maps.
        List<Tool> tools = mapper.treeToValue(mapper.readTree("[{\"name\":\"echo\"}]"),
                new TypeReference<List<Tool>>() { }.getType());
        assertEquals("echo", tools.get(0).name());
    }

    @Test
    void httpSendRequestAndWaitKeepsTheSession() throws Exception {
        HttpTransport transport = new HttpTransport(new JacksonMcpJsonMapper(), "http://127.0.0.1:" + httpPort);
        // block waits until the transport is connected before anything is sent.
        transport.connect().block();
        try {
            // Sends straight through the transport with no client, so the transport itself must
            // carry the session id from this reply onward.
            JSONRPCResponse init = transport.sendRequestAndWait(new JSONRPCRequest.Builder().id(1).method("initialize")
                    .params(new McpSchema.InitializeRequest.Builder().protocolVersion("2025-03-26")
                            .capabilities(new McpSchema.ClientCapabilities())
                            .clientInfo(new McpSchema.Implementation("test-client", "1.0")).build())
                    .build());
            assertEquals(1, init.id());
            assertTrue(init.result().toString().contains("mcp-servers/everything"));
            // The host refuses any later request that lacks the session id.
            assertNull(transport.sendRequestAndWait(new JSONRPCRequest.Builder().id(2).method("ping").build()).error());
        } finally {
            // The finally block disconnects even when an assertion fails, so the session on the
            // shared host is closed.
            transport.disconnect().block();
        }
    }

    @Test
    void httpRepliesToConcurrentPostsAllReachTheStream() throws Exception {
        HttpTransport transport = new HttpTransport(new JacksonMcpJsonMapper(), "http://127.0.0.1:" + httpPort);
        transport.connect().block();
        try {
            transport.sendRequestAndWait(new JSONRPCRequest.Builder().id(0).method("initialize")
                    .params(new McpSchema.InitializeRequest.Builder().protocolVersion("2025-03-26")
                            .capabilities(new McpSchema.ClientCapabilities())
                            .clientInfo(new McpSchema.Implementation("test-client", "1.0")).build())
                    .build());
            // Subscribes before any ping is sent, so no reply is missed. take(2000) stops the
            // count at the 2000th response, and toFuture lets the sends below run while the count
            // waits.
            CompletableFuture<Long> replies = transport.receiveMessages().filter(JSONRPCMessage::isResponse).take(2000)
                    .count().toFuture();
            // flatMap with a concurrency of 64 keeps at most 64 posts in flight. blockLast returns
            // once every post has been sent, not once every reply has arrived.
            Flux.range(1, 2000).flatMap(i -> transport.sendMessage(new JSONRPCRequest.Builder().id(i).method("ping").build()), 64)
                    .blockLast();
            // All 2000 replies must arrive on the receive stream within 20 s, whichever post they
            // answered.
            assertEquals(2000, replies.get(20, TimeUnit.SECONDS));
        } finally {
            transport.disconnect().block();
        }
    }

    @Test
    void stdioNotificationWhoseParamsHoldAnIdStaysANotification() {
        // Only params.data holds an id, and the message has no top-level id, so it must be
        // classified as a notification rather than a request or response.
        String line = "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/message\",\"params\":{\"level\":\"info\",\"data\":{\"id\":7}}}\n";
        // The input holds exactly this one line and then ends; the output is never read.
        StdioTransport transport = new StdioTransport(new JacksonMcpJsonMapper(),
                new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream());
        transport.connect().block();
        // blockFirst takes the first parsed message, waiting at most 5 s.
        assertTrue(transport.receiveMessages().blockFirst(Duration.ofSeconds(5)) instanceof JSONRPCNotification);
    }

    @Test
    void aRequestNeverSubscribedOrCancelledLeavesNoPendingEntry() throws Exception {
        // The piped input is connected to an output that nobody writes to, so reads block and no
        // reply ever comes back.
        StdioTransport silent = new StdioTransport(new JacksonMcpJsonMapper(), new PipedInputStream(new PipedOutputStream()),
                new ByteArrayOutputStream());
        silent.connect().block();
        McpAsyncClient client = new McpAsyncClient(silent);
        // This Mono is never subscribed, so it must not register a pending request.
        client.ping();
        // This ping is subscribed and then cancelled by the 200 ms timeout. block rethrows the
        // timeout as a RuntimeException, and the cancel must remove the pending entry.
        assertThrows(RuntimeException.class, () -> client.ping().timeout(Duration.ofMillis(200)).block());
        // Reflection reads the private map. Map.of() equals any empty map, so the assertion
        // requires that no entry is left from either ping.
        Field pending = McpAsyncClient.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        assertEquals(Map.of(), pending.get(client));
        silent.disconnect().block();
    }

    /**
     * Full handshake: initialize, then the initialized notification. Without the notification the
     * host leaves out some tools.
     */
    private McpSyncClient connect(String kind) throws Exception {
        McpSyncClient client = client(kind);
        client.initialize(new McpSchema.Implementation("test-client", "1.0"), new McpSchema.ClientCapabilities());
        client.sendInitializedNotification();
        return client;
    }

    private McpSyncClient client(String kind) throws IOException {
        JacksonMcpJsonMapper mapper = new JacksonMcpJsonMapper();
        McpTransport transport;
        if (kind.equals("stdio")) {
            // The pipe replaces the stdout DISCARD set in host(), so the transport can read the
            // host's replies; stderr stays discarded.
            Process process = host("stdio").redirectOutput(ProcessBuilder.Redirect.PIPE).start();
            stdioHosts.add(process);
            transport = new StdioTransport(mapper, process.getInputStream(), process.getOutputStream());
        } else if (kind.equals("sse")) {
            transport = new SseTransport(mapper, "http://127.0.0.1:" + ssePort);
        } else {
            transport = new HttpTransport(mapper, "http://127.0.0.1:" + httpPort);
        }
        // Each request is bounded at 15 s, so a host that hangs fails the test instead of blocking
        // it.
        McpSyncClient client = new McpSyncClient(transport).timeout(java.time.Duration.ofSeconds(15));
        clients.add(client);
        return client;
    }

    private static List<String> toolNames(McpSyncClient client) throws McpError {
        return client.listTools().tools().stream().map(Tool::name).toList();
    }

    private static ProcessBuilder host(String mode) {
        // --require loads the loopback module before the host script runs. mode is passed as the
        // host's argument and chooses its transport.
        return new ProcessBuilder("node", "--require", Path.of("src/test/resources/mcp-loopback.cjs").toAbsolutePath()
                .toString(), HOST, mode).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    private static int startHttpHost(String mode) throws Exception {
        int port;
        // Binding port 0 on loopback asks the OS for a free port. Closing the socket releases the
        // port so the host can bind it.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = host(mode);
        // PORT tells the host where to listen; the tests build their URLs from the same number.
        builder.environment().put("PORT", String.valueOf(port));
        processes.add(builder.start());
        // Tries to connect every 100 ms for up to 20 s. The first connect that succeeds returns
        // the port; after the deadline, the last IOException is rethrown.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }
}
