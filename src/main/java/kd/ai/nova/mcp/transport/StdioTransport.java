/*
 * Exchanges newline-delimited JSON-RPC messages over a pair of byte streams, by default System.in
 * and System.out. connect() starts a daemon reader thread that decodes each line and passes it to
 * messageSink and then to messageHandler, while sendMessage() writes one flushed JSON line per
 * message. The connected flag controls both sides: the reader loops only while it is set and
 * clears it when input ends, and either disconnect or the end of input completes the sink.
 */
package kd.ai.nova.mcp.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.ai.nova.mcp.json.McpJsonMapper;
import kd.ai.nova.mcp.spec.JSONRPCMessage;
import kd.ai.nova.mcp.spec.JSONRPCNotification;
import kd.ai.nova.mcp.spec.JSONRPCRequest;
import kd.ai.nova.mcp.spec.JSONRPCResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.UnicastProcessor;
import reactor.core.scheduler.Schedulers;

/**
 * STDIO 传输实现
 * 通过标准输入输出流与 MCP 服务器通信
 */
public class StdioTransport implements McpTransport {
    
    private static final Logger logger = LoggerFactory.getLogger(StdioTransport.class);
    
    private final McpJsonMapper jsonMapper;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Single-subscriber sink fed only by the reader thread and completed by disconnect or when the
     * reader stops.
     */
    private final UnicastProcessor<JSONRPCMessage> messageSink = UnicastProcessor.create();
    
    private Consumer<JSONRPCMessage> messageHandler;
    private Consumer<Throwable> errorHandler;
    /**
     * Set by startReaderThread and cleared by disconnect so that disconnect can interrupt it.
     */
    private Thread readerThread;
    
    /**
     * 创建 STDIO 传输
     * 
     * @param jsonMapper JSON 映射器
     * @param inputStream 输入流
     * @param outputStream 输出流
     */
    public StdioTransport(McpJsonMapper jsonMapper, InputStream inputStream, OutputStream outputStream) {
        this.jsonMapper = jsonMapper;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }
    
    /**
     * 创建标准输入输出传输
     * 
     * @param jsonMapper JSON 映射器
     * @return STDIO 传输实例
     */
    public static StdioTransport create(McpJsonMapper jsonMapper) {
        // Messages share System.out with anything else the process writes to it.
        return new StdioTransport(jsonMapper, System.in, System.out);
    }
    
    @Override
    public McpJsonMapper getJsonMapper() {
        return jsonMapper;
    }
    
    @Override
    public Mono<Void> connect() {
        return Mono.fromRunnable(() -> {
            // Only the first connect starts a reader thread.
            if (connected.compareAndSet(false, true)) {
                startReaderThread();
                logger.info("STDIO transport connected");
            }
        });
    }
    
    @Override
    public Mono<Void> disconnect() {
        return Mono.fromRunnable(() -> {
            if (connected.compareAndSet(true, false)) {
                if (readerThread != null) {
                    // An interrupt does not unblock a read on a plain InputStream; the reader sees
                    // connected as false only after its current readLine returns.
                    readerThread.interrupt();
                    readerThread = null;
                }
                messageSink.onComplete();
                logger.info("STDIO transport disconnected");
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
            if (!connected.get()) {
                throw new IllegalStateException("Transport not connected");
            }
            
            try {
                String json = jsonMapper.toJson(message);
                // One message per line with a trailing newline, the same framing the reader
                // expects, e.g. {"method":"x"} is sent as {"method":"x"} followed by "\n".
                byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
                outputStream.write(bytes);
                // Flushed so the peer gets the line at once rather than when a buffer fills.
                outputStream.flush();
                logger.debug("Sent message: {}", json);
            } catch (Exception e) {
                logger.error("Failed to send message", e);
                if (errorHandler != null) {
                    errorHandler.accept(e);
                }
                // The failure reaches errorHandler once and then fails the Mono.
                throw new RuntimeException("Failed to send message", e);
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }
    
    @Override
    public Flux<JSONRPCMessage> receiveMessages() {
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
        return "stdio";
    }
    
    private void startReaderThread() {
        readerThread = new Thread(() -> {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            
            try {
                String line;
                while (connected.get() && (line = reader.readLine()) != null) {
                    // Each line is handled in its own try, so a bad line is logged and reported
                    // and reading goes on with the next line.
                    try {
                        JSONRPCMessage message = deserializeMessage(line);
                        if (message != null) {
                            logger.debug("Received message: {}", line);
                            messageSink.onNext(message);
                            
                            if (messageHandler != null) {
                                messageHandler.accept(message);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed to parse message: {}", line, e);
                        if (errorHandler != null) {
                            errorHandler.accept(e);
                        }
                    }
                }
            } catch (IOException e) {
                // An error after disconnect cleared the flag is expected and is not reported.
                if (connected.get()) {
                    logger.error("Error reading from input stream", e);
                    if (errorHandler != null) {
                        errorHandler.accept(e);
                    }
                }
            } finally {
                // End of input or a read error marks the transport disconnected, so later
                // sendMessage calls fail with IllegalStateException, and the sink is completed.
                connected.set(false);
                messageSink.onComplete();
            }
        }, "MCP-STDIO-Reader");
        
        readerThread.setDaemon(true);
        readerThread.start();
    }
    
    private JSONRPCMessage deserializeMessage(String json) {
        // 尝试判断消息类型: by the message's own keys, so a field named id or method inside
        // params or result does not count.
        Map<?, ?> fields = jsonMapper.fromJson(json, Map.class);
        if (fields.containsKey("method") && !fields.containsKey("id")) {
            // 通知
            return jsonMapper.fromJson(json, JSONRPCNotification.class);
        } else if (fields.containsKey("result") || fields.containsKey("error")) {
            // 响应
            return jsonMapper.fromJson(json, JSONRPCResponse.class);
        } else if (fields.containsKey("method") && fields.containsKey("id")) {
            // 请求
            return jsonMapper.fromJson(json, JSONRPCRequest.class);
        }
        logger.warn("Unknown message type: {}", json);
        return null;
    }
}
