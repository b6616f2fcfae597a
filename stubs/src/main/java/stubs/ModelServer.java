/*
 * Stand-in for a hosted chat model, which cannot be had here. It is a plain HTTP endpoint (the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1) that speaks four wire styles, each with its own key header:
 *   OPENAI     POST .../chat/completions                                  Authorization: Bearer KEY
 *   AZURE      POST .../openai/deployments/{model}/chat/completions?api-version=..   api-key: KEY
 *   ANTHROPIC  POST .../v1/messages                                       x-api-key: KEY, anthropic-version
 *   GEMINI     POST .../v1beta/models/{model}:generateContent
 *              POST .../v1beta/models/{model}:streamGenerateContent?alt=sse         x-goog-api-key: KEY
 * It runs no model: each answer is computed from the request alone.
 *   1. The last message holds tool results: text quoting them ("Tool results: name=content; ...").
 *   2. Else, tools are offered and the last user text names some of them: a call of each named tool, with
 *      the first JSON object in that text as arguments (or {}).
 *   3. Else the last user text echoed back.
 * Usage counts whitespace-separated words; a max-tokens value below the answer's count cuts it to that many
 * words. Streams send the answer word by word. Every request received is recorded (requests()).
 * Run: java -cp ... stubs.ModelServer [port, default 8089] [apiKey, default test-key]
 */
package stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ModelServer {

    /** A request as received: method, path with query, headers (names case-insensitive), JSON body (null if not JSON). */
    public record Received(String method, String path, Map<String, List<String>> headers, JsonNode body) {
        /** The first value of a header, the name looked up case-insensitively; null if absent. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private enum Style { OPENAI, AZURE, ANTHROPIC, GEMINI }

    /** What the answering rules need from a request, whatever its style. results: the last message's tool results. */
    private record Ask(List<String> texts, List<String[]> results, String userText,
                       List<String> toolNames, int priorCalls, Integer maxTokens) {
    }

    private record Call(String id, String name, ObjectNode args) {
    }

    /** text is null when the answer is tool calls; cut when max tokens shortened the text. */
    private record Answer(String text, List<Call> calls, int promptTokens, int completionTokens, boolean cut) {
        ObjectNode openAiUsage() {
            return JSON.createObjectNode().put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
                    .put("total_tokens", promptTokens + completionTokens);
        }
    }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern AZURE = Pattern.compile(".*/openai/deployments/([^/]+)/chat/completions");
    private static final Pattern OPENAI = Pattern.compile(".*/chat/completions");
    private static final Pattern ANTHROPIC = Pattern.compile(".*/v1/messages");
    private static final Pattern GEMINI = Pattern.compile(".*/v1beta/models/([^/:]+):(generateContent|streamGenerateContent)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String apiKey;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private ModelServer(HttpServer server, ExecutorService executor, String apiKey) {
        this.server = server;
        this.executor = executor;
        this.apiKey = apiKey;
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free one) that accepts the key. */
    public static ModelServer start(int port, String apiKey) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-server");
            t.setDaemon(true);
            return t;
        });
        ModelServer server = new ModelServer(http, executor, apiKey);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The requests received so far, oldest first (a snapshot). */
    public List<Received> requests() {
        return List.copyOf(received);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ModelServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "test-key");
        System.out.println("Stand-in model server on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonNode body;
            try {
                body = raw.length == 0 ? null : JSON.readTree(raw);
            } catch (IOException e) {
                body = null;
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().toString(), Collections.unmodifiableMap(headers), body));

            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            Style style = null;
            String model = null;
            boolean geminiStream = false;
            Matcher m;
            if (!"POST".equals(ex.getRequestMethod())) {
                path = ex.getRequestMethod() + " " + path;
            } else if ((m = AZURE.matcher(path)).matches()) {
                style = Style.AZURE;
                model = m.group(1);
            } else if (OPENAI.matcher(path).matches()) {
                style = Style.OPENAI;
            } else if (ANTHROPIC.matcher(path).matches()) {
                style = Style.ANTHROPIC;
            } else if ((m = GEMINI.matcher(path)).matches()) {
                style = Style.GEMINI;
                model = m.group(1);
                geminiStream = m.group(2).equals("streamGenerateContent");
            }
            if (style == null) {
                send(ex, 404, JSON.createObjectNode().set("error", JSON.createObjectNode()
                        .put("message", "No such endpoint: " + path).put("type", "not_found_error")));
                return;
            }
            if (!keyAccepted(style, ex)) {
                send(ex, 401, error(style, 401, "Invalid or missing API key"));
                return;
            }
            try {
                if (body == null || !body.isObject()) {
                    throw new BadRequest("The request body must be a JSON object");
                }
                switch (style) {
                    case OPENAI, AZURE -> {
                        // Any api-version value is accepted as long as the parameter is present,
                        // whereas Azure OpenAI rejects versions it does not support.
                        if (style == Style.AZURE && !query.contains("api-version=")) {
                            throw new BadRequest("Missing api-version query parameter");
                        }
                        openAi(ex, body, model);
                    }
                    case ANTHROPIC -> {
                        if (ex.getRequestHeaders().getFirst("anthropic-version") == null) {
                            throw new BadRequest("anthropic-version: header is required");
                        }
                        anthropic(ex, body);
                    }
                    case GEMINI -> {
                        if (geminiStream && !query.contains("alt=sse")) {
                            throw new BadRequest("This endpoint streams only with alt=sse");
                        }
                        gemini(ex, body, model, geminiStream);
                    }
                }
            } catch (BadRequest e) {
                send(ex, 400, error(style, 400, e.getMessage()));
            } catch (RuntimeException e) {
                if (ex.getResponseCode() == -1) {
                    send(ex, 500, error(style, 500, "Stand-in fault: " + e));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private boolean keyAccepted(Style style, HttpExchange ex) {
        String header = switch (style) {
            case OPENAI -> "Authorization";
            case AZURE -> "api-key";
            case ANTHROPIC -> "x-api-key";
            case GEMINI -> "x-goog-api-key";
        };
        String expected = style == Style.OPENAI ? "Bearer " + apiKey : apiKey;
        // Only the header is checked here. A Gemini key sent in the key query parameter, which the
        // Gemini API accepts, is refused with 401.
        return expected.equals(ex.getRequestHeaders().getFirst(header));
    }

    private static ObjectNode error(Style style, int status, String message) {
        ObjectNode root = JSON.createObjectNode();
        switch (style) {
            case OPENAI, AZURE -> root.putObject("error").put("message", message)
                    .put("type", status == 500 ? "server_error" : "invalid_request_error")
                    .putNull("param").put("code", status == 401 ? "invalid_api_key" : null);
            case ANTHROPIC -> root.put("type", "error").putObject("error")
                    .put("type", status == 401 ? "authentication_error" : status == 500 ? "api_error" : "invalid_request_error")
                    .put("message", message);
            case GEMINI -> root.putObject("error").put("code", status).put("message", message)
                    .put("status", status == 401 ? "UNAUTHENTICATED" : status == 500 ? "INTERNAL" : "INVALID_ARGUMENT");
        }
        return root;
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static OutputStream startEvents(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    private static void event(OutputStream out, String name, Object data) throws IOException {
        String text = (name == null ? "" : "event: " + name + "\n")
                + "data: " + (data instanceof JsonNode ? JSON.writeValueAsString(data) : data) + "\n\n";
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---- OpenAI Chat Completions (and Azure) ----

    private static void openAi(HttpExchange ex, JsonNode body, String pathModel) throws IOException {
        String model = pathModel != null ? pathModel : required(body, "model").asText();
        JsonNode messages = nonEmptyArray(body, "messages");
        List<String> texts = new ArrayList<>();
        Map<String, String> callNames = new HashMap<>();
        List<String[]> results = new ArrayList<>();
        String userText = "";
        for (JsonNode msg : messages) {
            String role = msg.path("role").asText();
            String text = openAiText(msg.path("content"));
            texts.add(text);
            if (role.equals("tool")) {
                String name = callNames.get(msg.path("tool_call_id").asText());
                if (name == null) {
                    throw new BadRequest("Messages with role 'tool' must answer a preceding message with 'tool_calls'");
                }
                results.add(new String[] {name, text});
                continue;
            }
            results.clear();
            switch (role) {
                case "system", "developer" -> { }
                case "user" -> userText = text;
                case "assistant" -> msg.path("tool_calls").forEach(c -> callNames.put(c.path("id").asText(), c.path("function").path("name").asText()));
                default -> throw new BadRequest("Invalid role: '" + role + "'");
            }
        }
        List<String> tools = new ArrayList<>();
        body.path("tools").forEach(t -> tools.add(t.path("function").path("name").asText()));
        JsonNode max = body.hasNonNull("max_completion_tokens") ? body.get("max_completion_tokens") : body.get("max_tokens");
        // Only model, messages, tools, the max-tokens fields, stream and stream_options are read.
        // Settings such as temperature, n and tool_choice, which the OpenAI API honors, are
        // ignored, so there is always a single choice and a tool is called only when the user text
        // names it.
        Ask ask = new Ask(texts, results, userText, tools, callNames.size(), max == null || max.isNull() ? null : max.asInt());
        Answer a = answer(ask, "call_");
        String finish = a.text() == null ? "tool_calls" : a.cut() ? "length" : "stop";
        if (!body.path("stream").asBoolean(false)) {
            ObjectNode res = openAiHead(model, "chat.completion");
            ObjectNode choice = res.putArray("choices").addObject().put("index", 0);
            ObjectNode msg = choice.putObject("message").put("role", "assistant");
            if (a.text() != null) {
                msg.put("content", a.text());
            } else {
                msg.putNull("content");
                ArrayNode calls = msg.putArray("tool_calls");
                for (Call c : a.calls()) {
                    calls.addObject().put("id", c.id()).put("type", "function").putObject("function")
                            .put("name", c.name()).put("arguments", c.args().toString());
                }
            }
            choice.put("finish_reason", finish);
            res.set("usage", a.openAiUsage());
            send(ex, 200, res);
            return;
        }
        OutputStream out = startEvents(ex);
        if (a.text() != null) {
            boolean first = true;
            for (String piece : pieces(a.text())) {
                ObjectNode delta = JSON.createObjectNode();
                if (first) {
                    delta.put("role", "assistant");
                    first = false;
                }
                event(out, null, openAiChunk(model, delta.put("content", piece), null));
            }
        } else {
            for (int i = 0; i < a.calls().size(); i++) {
                Call c = a.calls().get(i);
                ObjectNode delta = i == 0 ? JSON.createObjectNode().put("role", "assistant") : JSON.createObjectNode();
                delta.putArray("tool_calls").addObject().put("index", i).put("id", c.id()).put("type", "function")
                        .putObject("function").put("name", c.name()).put("arguments", "");
                event(out, null, openAiChunk(model, delta, null));
                String args = c.args().toString();
                for (String part : List.of(args.substring(0, args.length() / 2), args.substring(args.length() / 2))) {
                    ObjectNode argDelta = JSON.createObjectNode();
                    argDelta.putArray("tool_calls").addObject().put("index", i).putObject("function").put("arguments", part);
                    event(out, null, openAiChunk(model, argDelta, null));
                }
            }
        }
        event(out, null, openAiChunk(model, JSON.createObjectNode(), finish));
        if (body.path("stream_options").path("include_usage").asBoolean(false)) {
            ObjectNode usage = openAiHead(model, "chat.completion.chunk");
            usage.putArray("choices");
            usage.set("usage", a.openAiUsage());
            event(out, null, usage);
        }
        event(out, null, "[DONE]");
    }

    private static String openAiText(JsonNode content) {
        if (!content.isArray()) {
            return content.isNull() || content.isMissingNode() ? "" : content.asText();
        }
        List<String> texts = new ArrayList<>();
        for (JsonNode part : content) {
            switch (part.path("type").asText()) {
                case "text" -> texts.add(part.path("text").asText());
                case "image_url" -> checkDataUrl(part.path("image_url").path("url").asText());
                case "file" -> {
                    if (part.path("file").has("file_data")) {
                        checkDataUrl(part.path("file").path("file_data").asText());
                    }
                }
                case "input_audio" -> checkBase64(part.path("input_audio").path("data").asText());
                default -> throw new BadRequest("Invalid content part type: '" + part.path("type").asText() + "'");
            }
        }
        return String.join("\n", texts);
    }

    private static ObjectNode openAiHead(String model, String object) {
        // The id is chatcmpl- plus the model, the same for every response, whereas the OpenAI API
        // gives each completion its own id.
        return JSON.createObjectNode().put("id", "chatcmpl-" + model).put("object", object)
                .put("created", Instant.now().getEpochSecond()).put("model", model);
    }

    private static ObjectNode openAiChunk(String model, ObjectNode delta, String finish) {
        ObjectNode chunk = openAiHead(model, "chat.completion.chunk");
        ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", finish);
        return chunk;
    }

    // ---- Anthropic Messages ----

    private static void anthropic(HttpExchange ex, JsonNode body) throws IOException {
        String model = required(body, "model").asText();
        int maxTokens = required(body, "max_tokens").asInt();
        List<String> texts = new ArrayList<>();
        JsonNode system = body.path("system");
        if (!system.isMissingNode()) {
            texts.add(anthropicBlocks(system, null, null, null));
        }
        Map<String, String> callNames = new HashMap<>();
        List<String[]> results = new ArrayList<>();
        String userText = "";
        for (JsonNode msg : nonEmptyArray(body, "messages")) {
            String role = msg.path("role").asText();
            if (!role.equals("user") && !role.equals("assistant")) {
                throw new BadRequest("messages: Unexpected role \"" + role + "\"");
            }
            results.clear();
            String text = anthropicBlocks(msg.path("content"), callNames, results, texts);
            texts.add(text);
            if (role.equals("user")) {
                userText = text;
            }
        }
        List<String> tools = new ArrayList<>();
        // tool_choice is not read, so tool use cannot be forced or forbidden as the Anthropic API
        // allows. A tool is called only when the user text names it.
        body.path("tools").forEach(t -> tools.add(t.path("name").asText()));
        Answer a = answer(new Ask(texts, results, userText, tools, callNames.size(), maxTokens), "toolu_");
        String stop = a.text() == null ? "tool_use" : a.cut() ? "max_tokens" : "end_turn";
        if (!body.path("stream").asBoolean(false)) {
            ObjectNode res = anthropicHead(model);
            ArrayNode content = res.putArray("content");
            if (a.text() != null) {
                content.addObject().put("type", "text").put("text", a.text());
            }
            for (Call c : a.calls()) {
                content.addObject().put("type", "tool_use").put("id", c.id()).put("name", c.name()).set("input", c.args());
            }
            res.put("stop_reason", stop).putNull("stop_sequence");
            res.putObject("usage").put("input_tokens", a.promptTokens()).put("output_tokens", a.completionTokens());
            send(ex, 200, res);
            return;
        }
        // The stream carries no ping events, which the Anthropic API may send between the others.
        OutputStream out = startEvents(ex);
        ObjectNode head = anthropicHead(model);
        head.putArray("content");
        head.putNull("stop_reason").putNull("stop_sequence");
        head.putObject("usage").put("input_tokens", a.promptTokens()).put("output_tokens", 0);
        event(out, "message_start", JSON.createObjectNode().put("type", "message_start").set("message", head));
        int index = 0;
        if (a.text() != null) {
            blockStart(out, index, JSON.createObjectNode().put("type", "text").put("text", ""));
            for (String piece : pieces(a.text())) {
                blockDelta(out, index, JSON.createObjectNode().put("type", "text_delta").put("text", piece));
            }
            blockStop(out, index++);
        }
        for (Call c : a.calls()) {
            ObjectNode block = JSON.createObjectNode().put("type", "tool_use").put("id", c.id()).put("name", c.name());
            block.putObject("input");
            blockStart(out, index, block);
            String args = c.args().toString();
            for (String part : List.of(args.substring(0, args.length() / 2), args.substring(args.length() / 2))) {
                blockDelta(out, index, JSON.createObjectNode().put("type", "input_json_delta").put("partial_json", part));
            }
            blockStop(out, index++);
        }
        ObjectNode delta = JSON.createObjectNode().put("type", "message_delta");
        delta.putObject("delta").put("stop_reason", stop).putNull("stop_sequence");
        delta.putObject("usage").put("input_tokens", a.promptTokens()).put("output_tokens", a.completionTokens());
        event(out, "message_delta", delta);
        event(out, "message_stop", JSON.createObjectNode().put("type", "message_stop"));
    }

    /** The text of a content (a string or blocks); tool_use ids go to callNames, tool_result blocks to results. */
    private static String anthropicBlocks(JsonNode content, Map<String, String> callNames, List<String[]> results, List<String> texts) {
        if (content.isTextual()) {
            return content.asText();
        }
        if (!content.isArray()) {
            throw new BadRequest("content must be a string or an array of blocks");
        }
        List<String> parts = new ArrayList<>();
        for (JsonNode block : content) {
            String type = block.path("type").asText();
            switch (type) {
                case "text" -> parts.add(block.path("text").asText());
                case "image", "document" -> {
                    JsonNode source = block.path("source");
                    if (source.path("type").asText().equals("base64")) {
                        required(source, "media_type");
                        checkBase64(source.path("data").asText());
                    }
                }
                case "tool_use" -> {
                    if (callNames == null) {
                        throw new BadRequest("tool_use is not allowed here");
                    }
                    callNames.put(block.path("id").asText(), block.path("name").asText());
                }
                case "tool_result" -> {
                    String name = callNames == null ? null : callNames.get(block.path("tool_use_id").asText());
                    if (name == null) {
                        throw new BadRequest("tool_result block(s) must answer a tool_use block of an earlier assistant message");
                    }
                    String text = anthropicBlocks(block.path("content").isMissingNode() ? JSON.getNodeFactory().textNode("")
                            : block.path("content"), null, null, null);
                    texts.add(text);
                    results.add(new String[] {name, text});
                }
                default -> throw new BadRequest("Invalid content block type: '" + type + "'");
            }
        }
        return String.join("\n", parts);
    }

    private static ObjectNode anthropicHead(String model) {
        // The id is msg_ plus the model, repeated for every answer, whereas the Anthropic API
        // gives each message a unique id.
        return JSON.createObjectNode().put("id", "msg_" + model).put("type", "message").put("role", "assistant").put("model", model);
    }

    private static void blockStart(OutputStream out, int index, ObjectNode block) throws IOException {
        event(out, "content_block_start", JSON.createObjectNode().put("type", "content_block_start").put("index", index).set("content_block", block));
    }

    private static void blockDelta(OutputStream out, int index, ObjectNode delta) throws IOException {
        event(out, "content_block_delta", JSON.createObjectNode().put("type", "content_block_delta").put("index", index).set("delta", delta));
    }

    private static void blockStop(OutputStream out, int index) throws IOException {
        event(out, "content_block_stop", JSON.createObjectNode().put("type", "content_block_stop").put("index", index));
    }

    // ---- Gemini generateContent ----

    private static void gemini(HttpExchange ex, JsonNode body, String model, boolean stream) throws IOException {
        List<String> texts = new ArrayList<>();
        if (body.has("systemInstruction")) {
            texts.add(geminiParts(body.get("systemInstruction"), texts, new ArrayList<>()));
        }
        List<String[]> results = new ArrayList<>();
        String userText = "";
        int priorCalls = 0;
        for (JsonNode content : nonEmptyArray(body, "contents")) {
            String role = content.path("role").asText("user");
            if (!role.equals("user") && !role.equals("model")) {
                throw new BadRequest("Please use a valid role: user, model.");
            }
            results.clear();
            String text = geminiParts(content, texts, results);
            texts.add(text);
            if (role.equals("user")) {
                userText = text;
            }
            for (JsonNode part : content.path("parts")) {
                priorCalls += part.has("functionCall") ? 1 : 0;
            }
        }
        List<String> tools = new ArrayList<>();
        // toolConfig is not read, so function calling cannot be forced or turned off as the Gemini
        // API allows.
        body.path("tools").forEach(t -> t.path("functionDeclarations").forEach(f -> tools.add(f.path("name").asText())));
        JsonNode max = body.path("generationConfig").path("maxOutputTokens");
        Answer a = answer(new Ask(texts, results, userText, tools, priorCalls, max.isNumber() ? max.asInt() : null), "");
        String finish = a.cut() ? "MAX_TOKENS" : "STOP";
        if (!stream) {
            send(ex, 200, geminiChunk(model, a, geminiAnswerParts(a, a.text()), finish));
            return;
        }
        OutputStream out = startEvents(ex);
        if (a.text() == null) {
            event(out, null, geminiChunk(model, a, geminiAnswerParts(a, null), finish));
            return;
        }
        List<String> pieces = pieces(a.text());
        for (int i = 0; i < pieces.size(); i++) {
            boolean last = i == pieces.size() - 1;
            event(out, null, geminiChunk(model, last ? a : null, geminiAnswerParts(a, pieces.get(i)), last ? finish : null));
        }
    }

    /** The text parts of a content joined; functionResponse parts go to results (and their content to texts). */
    private static String geminiParts(JsonNode content, List<String> texts, List<String[]> results) {
        List<String> parts = new ArrayList<>();
        for (JsonNode part : content.path("parts")) {
            if (part.has("text")) {
                parts.add(part.get("text").asText());
            } else if (part.has("inlineData")) {
                required(part.get("inlineData"), "mimeType");
                checkBase64(part.get("inlineData").path("data").asText());
            } else if (part.has("functionResponse")) {
                JsonNode response = part.get("functionResponse").path("response");
                String text = response.isTextual() ? response.asText() : response.toString();
                texts.add(text);
                results.add(new String[] {required(part.get("functionResponse"), "name").asText(), text});
            } else if (!part.has("functionCall") && !part.has("fileData")) {
                throw new BadRequest("Invalid part: " + part);
            }
        }
        return String.join("\n", parts);
    }

    private static ArrayNode geminiAnswerParts(Answer a, String text) {
        ArrayNode parts = JSON.createArrayNode();
        if (text != null) {
            parts.addObject().put("text", text);
        }
        for (Call c : a.calls()) {
            parts.addObject().putObject("functionCall").put("name", c.name()).set("args", c.args());
        }
        return parts;
    }

    /** A GenerateContentResponse; usage and finish reason only when given (the last chunk of a stream). */
    private static ObjectNode geminiChunk(String model, Answer usage, ArrayNode parts, String finish) {
        ObjectNode res = JSON.createObjectNode();
        ObjectNode candidate = res.putArray("candidates").addObject();
        candidate.putObject("content").put("role", "model").set("parts", parts);
        if (finish != null) {
            candidate.put("finishReason", finish);
        }
        candidate.put("index", 0);
        if (usage != null) {
            res.putObject("usageMetadata").put("promptTokenCount", usage.promptTokens())
                    .put("candidatesTokenCount", usage.completionTokens())
                    .put("totalTokenCount", usage.promptTokens() + usage.completionTokens());
        }
        return res.put("modelVersion", model).put("responseId", "resp-" + model);
    }

    // ---- The answering rules ----

    private static Answer answer(Ask ask, String idPrefix) {
        int prompt = ask.texts().stream().mapToInt(ModelServer::words).sum();
        String text;
        if (!ask.results().isEmpty()) {
            text = "Tool results: " + ask.results().stream().map(r -> r[0] + "=" + r[1]).collect(Collectors.joining("; "));
        } else {
            List<Call> calls = calls(ask, idPrefix);
            if (!calls.isEmpty()) {
                int out = calls.stream().mapToInt(c -> words(c.name() + " " + c.args())).sum();
                return new Answer(null, calls, prompt, out, false);
            }
            text = ask.userText();
        }
        int out = words(text);
        boolean cut = ask.maxTokens() != null && out > ask.maxTokens();
        if (cut) {
            Matcher word = Pattern.compile("\\S+").matcher(text);
            int end = 0;
            for (int i = 0; i < ask.maxTokens() && word.find(); i++) {
                end = word.end();
            }
            text = text.substring(0, end);
            out = ask.maxTokens();
        }
        return new Answer(text, List.of(), prompt, out, cut);
    }

    /** A call of each offered tool the user text names, in the order named. */
    private static List<Call> calls(Ask ask, String idPrefix) {
        String text = ask.userText();
        List<Map.Entry<Integer, String>> named = new ArrayList<>();
        for (String tool : ask.toolNames()) {
            Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(tool) + "(?![\\w-])").matcher(text);
            if (!tool.isEmpty() && m.find()) {
                named.add(Map.entry(m.start(), tool));
            }
        }
        named.sort(Map.Entry.comparingByKey(Comparator.naturalOrder()));
        ObjectNode args = firstObject(text);
        List<Call> calls = new ArrayList<>();
        for (Map.Entry<Integer, String> n : named) {
            // Ids continue from the calls already in the conversation: with two earlier calls, the
            // next is call_3 or toolu_3, so ids repeat across conversations. The OpenAI and
            // Anthropic APIs give each call an id of its own.
            String id = idPrefix.isEmpty() ? null : idPrefix + (ask.priorCalls() + calls.size() + 1);
            calls.add(new Call(id, n.getValue(), args.deepCopy()));
        }
        return calls;
    }

    private static ObjectNode firstObject(String text) {
        for (int i = text.indexOf('{'); i >= 0; i = text.indexOf('{', i + 1)) {
            try (JsonParser parser = JSON.createParser(text.substring(i))) {
                if (parser.readValueAsTree() instanceof ObjectNode object) {
                    return object;
                }
            } catch (IOException notJson) {
                // try the next brace
            }
        }
        return JSON.createObjectNode();
    }

    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /** The text in pieces of one word each, the spaces kept, so the pieces join into the text. */
    private static List<String> pieces(String text) {
        return List.of(text.split("(?<=\\s)(?=\\S)"));
    }

    // ---- Request checks ----

    private static JsonNode required(JsonNode node, String field) {
        if (!node.hasNonNull(field)) {
            throw new BadRequest(field + ": Field required");
        }
        return node.get(field);
    }

    private static JsonNode nonEmptyArray(JsonNode body, String field) {
        JsonNode array = body.path(field);
        if (!array.isArray() || array.isEmpty()) {
            throw new BadRequest(field + ": must be a non-empty array");
        }
        return array;
    }

    /**
     * An http or https image URL passes on its prefix alone and is never fetched, whereas the
     * OpenAI API downloads it and fails the request if it cannot.
     */
    private static void checkDataUrl(String url) {
        if (url.startsWith("data:")) {
            int comma = url.indexOf(',');
            if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) {
                throw new BadRequest("Invalid data URL: expected data:<mime>;base64,<data>");
            }
            checkBase64(url.substring(comma + 1));
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new BadRequest("Invalid URL: " + url);
        }
    }

    /**
     * Only the base64 syntax is checked and the decoded bytes are never looked at, whereas the
     * hosted APIs reject images and documents in formats they do not support.
     */
    private static void checkBase64(String data) {
        try {
            Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("Invalid base64 data");
        }
    }
}
