/*
 * Holds the machinery that the style-specific wires plug into. of() picks the subclass from
 * ModelOptions' style, and json() wraps the subclass's body(): it expands tool response messages
 * first and merges additional parameters afterwards. The static helpers handle JSON values, media,
 * schemas, finish-reason names and turn merging. The nested Answer collects whatever the
 * subclasses' read() methods extract, either from one whole answer or across many stream events.
 * response() then turns that collected state into a ChatResponse once reading has ended.
 */
package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.Content;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.core.model.chat.response.StreamingChatResponseHandler;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.http.client.sse.ServerSentEvent;

/**
 * One model style's wire format: where requests go, how they authenticate, how a request body is
 * written and how answers and stream events are read into an {@link Answer}.
 */
abstract class ChatWire {

    /**
     * One mapper is shared by every wire and thread; ObjectMapper may be used concurrently once
     * configured, and this code never reconfigures it.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    final ModelOptions options;
    final String baseUrl;

    ChatWire(ModelOptions options) {
        this.options = options;
        String url = options.getBaseUrl();
        // One trailing slash is cut so paths such as /v1/messages can be appended; for example,
        // host/ becomes host, while host// keeps one slash.
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    static ChatWire of(ModelOptions options) {
        // A null style falls back to OPENAI, and AZURE reuses the OpenAI wire with its flag set to
        // true.
        switch (options.getModelStyle() == null ? ModelStyle.OPENAI : options.getModelStyle()) {
            case AZURE:
                return new OpenAiWire(options, true);
            case ANTHROPIC:
                return new AnthropicWire(options);
            case GEMINI:
                return new GeminiWire(options);
            default:
                return new OpenAiWire(options, false);
        }
    }

    abstract ModelProvider provider();

    abstract String url(String model, boolean stream);

    /**
     * The authentication and version headers of the style.
     */
    abstract Map<String, String> headers();

    /**
     * The request body without the additional parameters; ToolResponseMessages are already
     * expanded into their results.
     */
    abstract ObjectNode body(List<ChatMessage> messages, ChatRequestParameters parameters, boolean stream);

    /**
     * Reads a whole (not streamed) answer.
     */
    abstract void read(JsonNode answer, Answer into);

    /**
     * Reads one event of a streamed answer.
     */
    abstract void read(ServerSentEvent event, Answer into);

    /**
     * The request body as JSON; additional parameters are merged into its top level, a null value
     * removing the field.
     */
    final String json(List<ChatMessage> messages, ChatRequestParameters parameters, boolean stream) {
        // Each ToolResponseMessage is replaced by the messages it holds, and null entries are
        // dropped, so body() never sees either.
        List<ChatMessage> expanded = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message instanceof ToolResponseMessage) {
                expanded.addAll(((ToolResponseMessage) message).getMessages());
            } else if (message != null) {
                expanded.add(message);
            }
        }
        ObjectNode body = body(expanded, parameters, stream);
        // Additional parameters are applied after body(), so they replace any field body() wrote.
        // For example, {max_tokens: 100} overrides the Anthropic default of 4096, and {top_p:
        // null} removes top_p. Only top-level fields can be set or removed this way.
        if (parameters.additionalParameters() != null) {
            parameters.additionalParameters().forEach((name, value) -> {
                if (value == null) {
                    body.remove(name);
                } else {
                    body.set(name, JSON.valueToTree(value));
                }
            });
        }
        return body.toString();
    }

    static void put(ObjectNode node, String name, Object value) {
        // A null value leaves the field out, so unset parameters never appear as JSON null. Other
        // values go through valueToTree, which turns lists and maps into arrays and objects.
        if (value != null) {
            node.set(name, JSON.valueToTree(value));
        }
    }

    /**
     * A penalty only when set and not 0, which every style takes as its default.
     */
    static void putPenalty(ObjectNode node, String name, Double value) {
        // For example, a penalty of 0.5 is sent, while 0.0 is omitted.
        if (value != null && value != 0) {
            node.put(name, value);
        }
    }

    static JsonNode parse(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            // The raw text goes into the message so that a reply which is not JSON is visible to
            // the caller.
            throw new NovaException("The model answered with invalid JSON: " + json, e);
        }
    }

    /**
     * Tool call arguments as a JSON object; blank or unparsable arguments give an empty object.
     */
    static ObjectNode arguments(String json) {
        try {
            JsonNode node = json == null || json.isBlank() ? null : JSON.readTree(json);
            // Parsable JSON that is not an object also gives an empty object; for example, [1,2]
            // or "x" both become {}.
            return node instanceof ObjectNode ? (ObjectNode) node : JSON.createObjectNode();
        } catch (IOException e) {
            return JSON.createObjectNode();
        }
    }

    /**
     * {url, MIME type, base64 data} of an image or PDF; the data is null unless the URL is a
     * base64 data URL.
     */
    static String[] mediaParts(Content content) {
        if (content instanceof PdfFileContent) {
            PdfFileContent pdf = (PdfFileContent) content;
            return new String[]{pdf.url(), pdf.mimeType(), pdf.base64Data()};
        }
        // Anything that is not a PDF is cast to ImageContent, so callers must pass only these two
        // content types.
        ImageContent image = (ImageContent) content;
        return new String[]{image.url(), image.mimeType(), image.base64Data()};
    }

    static Map<String, Object> schema(ToolSpecification tool) {
        // Without parameters, a tool still gets an object schema with empty properties.
        return tool.parameters() != null ? tool.parameters().toMap() : Map.of("type", "object", "properties", Map.of());
    }

    static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Objects and arrays give null rather than their JSON text, while numbers and booleans
        // give their text form; for example, 3 becomes "3".
        return value == null || value.isNull() || value.isContainerNode() ? null : value.asText();
    }

    static Integer integer(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Only numeric values count, so a number sent as a string gives null; intValue drops any
        // fraction.
        return value != null && value.isNumber() ? value.intValue() : null;
    }

    /**
     * Adds a turn, merged into the previous one when that has the same role.
     */
    static void addTurn(ArrayNode turns, String role, String partsField, ArrayNode parts) {
        JsonNode last = turns.isEmpty() ? null : turns.get(turns.size() - 1);
        // Merging appends the new parts in place to the previous turn's array; for example,
        // user[a] followed by user[b] yields one turn user[a, b].
        if (last != null && role.equals(last.path("role").asText())) {
            ((ArrayNode) last.get(partsField)).addAll(parts);
        } else {
            turns.addObject().put("role", role).set(partsField, parts);
        }
    }

    static FinishReason finishReason(String reason) {
        // Matching is exact and case-sensitive: stop and STOP both map to STOP, but Stop falls to
        // OTHER. A null reason would throw here, which is why Answer.finish(String) checks for
        // null first.
        switch (reason) {
            case "stop":
            case "end_turn":
            case "stop_sequence":
            case "STOP":
                return FinishReason.STOP;
            case "length":
            case "max_tokens":
            case "MAX_TOKENS":
                return FinishReason.LENGTH;
            case "tool_calls":
            case "function_call":
            case "tool_use":
                return FinishReason.TOOL_EXECUTION;
            case "content_filter":
            case "SAFETY":
            case "RECITATION":
            case "BLOCKLIST":
            case "PROHIBITED_CONTENT":
            case "SPII":
                return FinishReason.CONTENT_FILTER;
            default:
                return FinishReason.OTHER;
        }
    }

    /**
     * Collects an answer, whole or from stream events: text deltas go on to the handler (when
     * streaming), tool calls are assembled by index, and the last usage values reported win.
     */
    static final class Answer {

        /**
         * True only when the request asks for reasoning content as thinking. Otherwise thinking is
         * still collected but left out of the response.
         */
        private final boolean thinkingWanted;
        private final StreamingChatResponseHandler handler;
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder thinking = new StringBuilder();
        /**
         * A TreeMap keeps calls sorted by index, so response() emits them in index order whatever
         * order their pieces arrive in.
         */
        private final TreeMap<Integer, ToolCall> calls = new TreeMap<>();
        private String id;
        private String model;
        private Integer inputTokens;
        private Integer outputTokens;
        private Integer totalTokens;
        private FinishReason finishReason;

        Answer(ChatRequestParameters parameters, StreamingChatResponseHandler handler) {
            this.thinkingWanted = Boolean.TRUE.equals(parameters.reasoningContentAsThinking());
            this.handler = handler;
        }

        void id(String id) {
            // The first id seen is kept; later events with another id or none do not replace it.
            if (this.id == null) {
                this.id = id;
            }
        }

        void model(String model) {
            // The latest non-null model name wins.
            if (model != null) {
                this.model = model;
            }
        }

        void text(String delta) {
            // Empty deltas are neither kept nor forwarded. The id passed along is whatever has
            // been seen so far, and may still be null.
            if (delta != null && !delta.isEmpty()) {
                text.append(delta);
                if (handler != null) {
                    handler.onPartialResponse(delta, id, false);
                }
            }
        }

        void thinking(String delta) {
            // Unlike text, thinking is never forwarded to the handler; it only reaches the final
            // message.
            if (delta != null) {
                thinking.append(delta);
            }
        }

        /**
         * Starts or continues the tool call at index; null values leave what is known.
         */
        void toolCall(int index, String id, String name, String arguments) {
            // An unseen index creates a new call, so indices need not be contiguous or start at 0.
            ToolCall call = calls.computeIfAbsent(index, i -> new ToolCall());
            call.id = id != null ? id : call.id;
            call.name = name != null ? name : call.name;
            if (arguments != null) {
                call.arguments.append(arguments);
            }
        }

        int toolCallCount() {
            return calls.size();
        }

        void usage(Integer input, Integer output, Integer total) {
            // A null leaves the earlier value in place; for example, 10 input tokens at stream
            // start and 25 output tokens at the end combine into 10 and 25.
            inputTokens = input != null ? input : inputTokens;
            outputTokens = output != null ? output : outputTokens;
            totalTokens = total != null ? total : totalTokens;
        }

        void finish(String reason) {
            // A null or empty reason keeps the earlier one, so events without a reason do not
            // erase one already seen.
            if (reason != null && !reason.isEmpty()) {
                finishReason = finishReason(reason);
            }
        }

        void finish(FinishReason reason) {
            // Sets the reason directly, null included, overriding any earlier value.
            finishReason = reason;
        }

        /**
         * The whole answer; tool calls make a STOP (or missing) finish reason TOOL_EXECUTION.
         */
        ChatResponse response() {
            List<ToolExecutionRequest> requests = new ArrayList<>();
            for (ToolCall call : calls.values()) {
                String args = call.arguments.toString();
                // Blank argument text becomes {}, so every request carries a JSON object string.
                requests.add(ToolExecutionRequest.builder().id(call.id).name(call.name)
                        .arguments(args.isBlank() ? "{}" : args).build());
            }
            FinishReason reason = finishReason;
            // For example, one tool call with a stop reason of STOP is reported as TOOL_EXECUTION,
            // while LENGTH or CONTENT_FILTER are kept as they are.
            if (!requests.isEmpty() && (reason == null || reason == FinishReason.STOP)) {
                reason = FinishReason.TOOL_EXECUTION;
            }
            // With no counts at all, usage is null; without a total, the two-argument TokenUsage
            // constructor is used.
            TokenUsage usage = inputTokens == null && outputTokens == null && totalTokens == null ? null
                    : totalTokens == null ? new TokenUsage(inputTokens, outputTokens)
                    : new TokenUsage(inputTokens, outputTokens, totalTokens);
            // Text is null only when it is empty and tool calls exist; with neither text nor
            // calls, the message carries an empty string.
            AiMessage message = AiMessage.builder()
                    .text(text.length() > 0 || requests.isEmpty() ? text.toString() : null)
                    .thinking(thinkingWanted && thinking.length() > 0 ? thinking.toString() : null)
                    .toolExecutionRequests(requests)
                    .build();
            return ChatResponse.builder().aiMessage(message).metadata(ChatResponseMetadata.builder()
                    .id(id).modelName(model).tokenUsage(usage).finishReason(reason).build()).build();
        }

        private static final class ToolCall {
            private String id;
            private String name;
            private final StringBuilder arguments = new StringBuilder();
        }
    }
}
