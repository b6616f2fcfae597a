/*
 * Keeps an MCP client link over HTTP. connect() starts a daemon thread that holds a GET on baseUrl
 * + "/sse" open and parses its event stream, while sendMessage() and sendRequestAndWait() POST
 * JSON to the endpoint path that the stream announces. The reader thread and the senders share
 * messageEndpoint under endpointLock, so a sender blocks until the first path event arrives or
 * five seconds pass, and then falls back to "/message". Messages decoded from SSE events and from
 * POST reply bodies both go to messageSink and then to messageHandler, so subscribers see replies
 * on either channel. The connected flag makes connect and disconnect do their work once each, and
 * disconnect completes the sink.
 */
package kd.ai.nova.mcp.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.ai.nova.mcp.json.McpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;
import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.JSONRPCRequest;
import kd.ai.nova.mcp.spec.JSONRPCResponse;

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
 * HTTP SSE 传输实现
 * 用于与 MCP 服务器通过 HTTP SSE 进行通信
 *
 * Server-Sent Events (SSE) 是一种服务器推送技术，允许服务器向客户端
 * 推送事件流。客户端通过 HTTP GET 请求建立连接，服务器持续发送数据。
 *
 * MCP HTTP SSE 传输特点：
 * 1. 服务器通过 SSE 推送事件（如 endpoint, message 等）
 * 2. 客户端通过 HTTP POST 发送请求
 * 3. 响应通过 SSE 传回
 *
 * 典型的 MCP HTTP SSE 流程：
 * 1. 客户端发送 GET /sse 请求
 * 2. 服务器返回 SSE 响应（保持连接打开）
 * 3. 服务器推送 endpoint 事件，告知客户端消息端点 URL
 * 4. 客户端通过该 URL 发送 POST 请求
 * 5. 响应通过 SSE 返回
 */
public class SseTransport implements McpTransport {

    private static final Logger logger = LoggerFactory.getLogger(SseTransport.class);

    private final McpJsonMapper jsonMapper;
    private final String baseUrl;
    private final CloseableHttpClient httpClient;

    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Single-subscriber sink fed both by the SSE reader thread and by threads running sendMessage;
     * disconnect completes it, which ends the receiveMessages stream. Its queue takes messages
     * from several threads at once.
     */
    private final UnicastProcessor<JSONRPCMessage> messageSink = UnicastProcessor.create(Queues.<JSONRPCMessage>unboundedMultiproducer().get());

    /**
     * Both timeouts configure the HTTP client only in the constructor that builds its own client;
     * connectTimeout also applies to the SSE GET.
     */
    private final int connectTimeout;
    private final int socketTimeout;

    // SSE 相关
    private final AtomicReference<Thread> sseThread = new AtomicReference<>();
    /**
     * Cleared by disconnect so the reader loop stops at its next line and the I/O error caused by
     * closing the client is not reported to errorHandler.
     */
    private volatile boolean sseRunning = false;
    /**
     * Path relative to baseUrl, written by the reader thread and read by senders outside the lock;
     * volatile so those reads see the reader's write.
     */
    private volatile String messageEndpoint = null;

    // 消息端点的同步锁
    private final Object endpointLock = new Object();

    /**
     * Runs on the reader thread for SSE messages and on the sending thread for POST replies,
     * always after the sink has been fed.
     */
    private Consumer<JSONRPCMessage> messageHandler;
    private Consumer<Throwable> errorHandler;

    /**
     * 创建 HTTP SSE 传输
     *
     * @param jsonMapper JSON 映射器
     * @param baseUrl 基础 URL（不带路径），如 http://localhost:3000
     */
    public SseTransport(McpJsonMapper jsonMapper, String baseUrl) {
        // Defaults of 30 s to connect and 60 s per socket read, in milliseconds as RequestConfig
        // expects.
        this(jsonMapper, baseUrl, 30000, 60000);
    }

    /**
     * 创建 HTTP SSE 传输
     *
     * @param jsonMapper JSON 映射器
     * @param baseUrl 基础 URL
     * @param connectTimeout 连接超时时间（毫秒）
     * @param socketTimeout Socket 超时时间（毫秒）
     */
    public SseTransport(McpJsonMapper jsonMapper, String baseUrl, int connectTimeout, int socketTimeout) {
        this.jsonMapper = jsonMapper;
        // 确保 URL 不以 / 结尾
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;

        // 配置 HTTP 客户端
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        this.httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * 创建 HTTP SSE 传输，使用自定义 HTTP 客户端
     *
     * @param jsonMapper JSON 映射器
     * @param baseUrl 基础 URL
     * @param httpClient 自定义 HTTP 客户端
     */
    public SseTransport(McpJsonMapper jsonMapper, String baseUrl, CloseableHttpClient httpClient) {
        this.jsonMapper = jsonMapper;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // The caller's client is used as given and is closed by disconnect; the two timeout fields
        // keep their defaults and are not applied to it.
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
        return Mono.<Void>fromRunnable(() -> {
            // compareAndSet lets only the first connect start a reader thread. The Mono completes
            // once the thread is started, not once the stream is open, so a failed GET shows up
            // only in the log.
            if (connected.compareAndSet(false, true)) {
                logger.info("SSE transport connecting to {}", baseUrl);
                startSseConnection();
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 启动 SSE 连接
     * 通过 GET 请求连接到 SSE 端点
     */
    private void startSseConnection() {
        // Set before the thread starts so the loop condition already holds on its first read.
        sseRunning = true;
        Thread thread = new Thread(() -> {
            String sseUrl = baseUrl + "/sse";
            HttpGet httpGet = new HttpGet(sseUrl);
            httpGet.setHeader("Accept", "text/event-stream");
            httpGet.setHeader("Cache-Control", "no-cache");
            // The stream may stay silent for long, so it has no read timeout.
            httpGet.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(0).build());

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status or a missing body ends the thread after logging. connected
                // stays true, so senders then wait the full five seconds and use "/message".
                if (statusCode != 200) {
                    logger.error("SSE connection failed with status: {}", statusCode);
                    return;
                }

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    logger.error("SSE response has no entity");
                    return;
                }

                logger.info("SSE connection established to {}", sseUrl);

                // 读取 SSE 事件流
                try (InputStream is = entity.getContent();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

                    String line;
                    // Gathers the data lines of the current event. Lines are joined with no
                    // separator, e.g. "data: {\"a\":" followed by "data: 1}" gives {"a":1}.
                    StringBuilder eventData = new StringBuilder();

                    // The loop ends at end of stream, or when sseRunning is false at the moment a
                    // readLine has just returned.
                    while (sseRunning && (line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            // 空行表示事件结束
                            String data = eventData.toString().trim();
                            if (!data.isEmpty()) {
                                processSseEvent(data);
                            }
                            // Reset at each blank line so the next event starts empty; an event
                            // with no closing blank line before end of stream is never processed.
                            eventData.setLength(0);
                        } else if (line.startsWith("data:")) {
                            // 数据行
                            String value = line.substring(5).trim();
                            eventData.append(value);
                        }
                        // event:, id:, retry: 等字段可以在这里处理
                    }
                }

            } catch (IOException e) {
                // If sseRunning is already false, disconnect caused this exception, so it is
                // neither logged as an error nor passed on.
                if (sseRunning) {
                    logger.error("SSE connection error", e);
                    if (errorHandler != null) {
                        errorHandler.accept(e);
                    }
                }
            } finally {
                if (sseRunning) {
                    logger.info("SSE connection closed");
                }
            }
        }, "MCP-SSE-Reader");

        sseThread.set(thread);
        // A daemon thread, so an open stream does not keep the JVM alive; kept in sseThread so
        // disconnect can interrupt it.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 处理 SSE 事件
     *
     * @param data 事件数据
     */
    private void processSseEvent(String data) {
        if (data.isEmpty()) {
            return;
        }

        // 检查是否是消息端点 URL（服务器可能会在 SSE 流中发送端点 URL）
        if (data.startsWith("/") && !data.startsWith("/{")) {
            // 这可能是一个端点 URL
            synchronized (endpointLock) {
                // Data such as "/messages?sessionId=x" counts as the endpoint, while data starting
                // with "/{" falls through to JSON parsing. A later path event replaces the value,
                // and notifyAll wakes every sender blocked in waitForEndpoint.
                messageEndpoint = data;
                endpointLock.notifyAll();
            }
            logger.info("Received SSE message endpoint: {}", data);
            return;
        }

        try {
            // A parse failure is only logged and the event skipped; errorHandler is not called
            // here.
            JSONRPCMessage message = deserializeMessage(data);
            if (message != null) {
                logger.debug("SSE received: {}", data);
                messageSink.onNext(message);

                if (messageHandler != null) {
                    messageHandler.accept(message);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to parse SSE message: {}", data, e);
        }
    }

    /**
     * 等待消息端点 URL 被设置
     */
    private void waitForEndpoint() {
        // Returns at once if an endpoint is known; otherwise it waits a single time for up to 5000
        // ms and may return with none, so callers check messageEndpoint again themselves.
        synchronized (endpointLock) {
            if (messageEndpoint != null) {
                return;
            }
            try {
                endpointLock.wait(5000); // 最多等待 5 秒
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and returns without an endpoint.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public Mono<Void> disconnect() {
        return Mono.fromRunnable(() -> {
            if (connected.compareAndSet(true, false)) {
                // Cleared before the interrupt and the client close, so the reader treats the
                // resulting IOException as a normal shutdown.
                sseRunning = false;

                Thread thread = sseThread.get();
                if (thread != null) {
                    // Thread.interrupt does not unblock a blocking socket read, so stopping the
                    // reader also relies on sseRunning and on closing the client below.
                    thread.interrupt();
                }

                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.warn("Error closing HTTP client", e);
                }

                messageSink.onComplete();
                logger.info("SSE transport disconnected");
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
            // Checked when the Mono is subscribed, not when sendMessage is called; the exception
            // becomes the Mono's error.
            if (!connected.get()) {
                throw new IllegalStateException("Transport not connected");
            }

            // 等待消息端点可用
            waitForEndpoint();

            String endpoint = messageEndpoint != null ? messageEndpoint : "/message";
            String url = baseUrl + endpoint;

            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            try {
                String json = jsonMapper.toJson(message);
                httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

                logger.debug("Sending HTTP POST to {}: {}", url, json);

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    HttpEntity responseEntity = response.getEntity();

                    // 读取并验证响应体
                    if (responseEntity != null) {
                        String responseBody = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
                        logger.debug("HTTP response status {}: {}", statusCode, responseBody);

                        // The status is checked only when a body exists, so a non-2xx reply
                        // without an entity still counts as sent.
                        if (statusCode < 200 || statusCode >= 300) {
                            // HTTP 错误状态码
                            throw new RuntimeException("HTTP request failed with status " + statusCode +
                                ": " + responseBody);
                        }

                        // 响应体是 JSON-RPC 消息时，作为消息发出
                        if (responseBody != null && !responseBody.isEmpty() && responseBody.contains("\"jsonrpc\"")) {
                            // Only bodies containing "jsonrpc" are decoded, so a plain reply such
                            // as "Accepted" is ignored. A decoded reply takes the same path as an
                            // SSE message: sink first, then handler.
                            JSONRPCMessage responseMessage = deserializeMessage(responseBody);
                            if (responseMessage != null) {
                                logger.debug("Emitting HTTP response to messageSink: {}", responseBody);
                                messageSink.onNext(responseMessage);

                                if (messageHandler != null) {
                                    messageHandler.accept(responseMessage);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Every failure, including the status exception above, reaches errorHandler once
                // and then fails the Mono as a wrapped RuntimeException.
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
        // Returns the same single-subscriber processor each time, so only one subscriber can
        // receive messages.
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
        return "sse";
    }

    /**
     * 获取基础 URL
     *
     * @return 基础 URL
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 发送请求并等待响应的便捷方法
     * MCP HTTP 模式下，响应直接在 POST 响应中返回，而不是通过 SSE 推送
     *
     * @param request JSON-RPC 请求
     * @return 响应结果
     */
    public JSONRPCResponse sendRequestAndWait(JSONRPCRequest request) {
        // 等待消息端点可用
        waitForEndpoint();

        // Runs on the caller's thread and blocks. It does not check connected, and its reply skips
        // messageSink and messageHandler and goes straight back to the caller.
        String endpoint = messageEndpoint != null ? messageEndpoint : "/message";
        String url = baseUrl + endpoint;

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");

        try {
            String json = jsonMapper.toJson(request);
            httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity responseEntity = response.getEntity();

                // Unlike in sendMessage, a reply with no body is an error here.
                if (responseEntity == null) {
                    throw new RuntimeException("Empty response from server");
                }

                String responseBody = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);

                // Success needs a 2xx status and a non-empty body, which is parsed directly as a
                // response without type detection.
                if (statusCode >= 200 && statusCode < 300 && responseBody != null && !responseBody.isEmpty()) {
                    // 解析 JSON-RPC 响应
                    return jsonMapper.fromJson(responseBody, JSONRPCResponse.class);
                } else {
                    throw new RuntimeException("HTTP request failed with status " + statusCode +
                                             ": " + responseBody);
                }
            }

        } catch (Exception e) {
            // Wraps every failure, including the RuntimeExceptions thrown above, so callers see
            // "Failed to send request" with the real cause nested.
            throw new RuntimeException("Failed to send request", e);
        }
    }

    private JSONRPCMessage deserializeMessage(String json) {
        // The type is chosen by the message's own keys, not by fields nested in params or result:
        // {"method":"x"} is a notification, {"id":1,"result":{}} a response, and
        // {"method":"x","id":2} a request. Anything else gives null after a warning.
        Map<?, ?> fields = jsonMapper.fromJson(json, Map.class);
        if (fields.containsKey("method") && !fields.containsKey("id")) {
            return jsonMapper.fromJson(json, JSONRPCNotification.class);
        } else if (fields.containsKey("result") || fields.containsKey("error")) {
            return jsonMapper.fromJson(json, JSONRPCResponse.class);
        } else if (fields.containsKey("method") && fields.containsKey("id")) {
            return jsonMapper.fromJson(json, JSONRPCRequest.class);
        }
        logger.warn("Unknown message type: {}", json);
        return null;
    }
}
