/*
 * Turns messages and request parameters into a Chat Completions JSON body and reads whole or
 * streamed answers into an Answer. The azure flag changes only the provider, the URL form and the
 * auth header, and body and read are shared by both. A streamed event passes through the same read
 * as a whole answer, which uses the choice's delta when the choice has no message, and the
 * "[DONE]" event is skipped.
 */
package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.ResponseFormatType;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.http.client.sse.ServerSentEvent;

/**
 * Chat Completions, for OPENAI ({baseUrl}/chat/completions, bearer key) and AZURE
 * ({baseUrl}/openai/deployments/{model}/chat/completions?api-version=..., api-key header).
 */
final class OpenAiWire extends ChatWire {

    static final String AZURE_API_VERSION = "2024-10-21";

    private final boolean azure;

    OpenAiWire(ModelOptions options, boolean azure) {
        super(options);
        this.azure = azure;
    }

    @Override
    ModelProvider provider() {
        return azure ? ModelProvider.AZURE_OPEN_AI : ModelProvider.OPEN_AI;
    }

    @Override
    String url(String model, boolean stream) {
        // The stream flag does not change the URL, since a stream is requested through the body's
        // stream field; for Azure the model name becomes the deployment segment of the path.
        return azure ? baseUrl + "/openai/deployments/" + model + "/chat/completions?api-version=" + AZURE_API_VERSION
                : baseUrl + "/chat/completions";
    }

    @Override
    Map<String, String> headers() {
        // The API key must not be null, because Map.of rejects null values.
        return azure ? Map.of("api-key", options.getApiKey()) : Map.of("Authorization", "Bearer " + options.getApiKey());
    }

    @Override
    ObjectNode body(List<ChatMessage> messages, ChatRequestParameters p, boolean stream) {
        // Fields are added in insertion order; put and putPenalty are ChatWire helpers.
        ObjectNode body = JSON.createObjectNode();
        put(body, "model", p.modelName());
        ArrayNode array = body.putArray("messages");
        for (ChatMessage message : messages) {
            array.add(message(message));
        }
        put(body, "temperature", p.temperature());
        put(body, "top_p", p.topP());
        put(body, "top_k", p.topK());
        put(body, "max_tokens", p.maxOutputTokens());
        putPenalty(body, "presence_penalty", p.presencePenalty());
        putPenalty(body, "frequency_penalty", p.frequencyPenalty());
        put(body, "stop", p.stopSequences());
        // The tools array is added only when at least one tool is given, and each tool becomes a
        // function entry with its name, description and schema.
        if (!p.toolSpecifications().isEmpty()) {
            ArrayNode tools = body.putArray("tools");
            for (ToolSpecification tool : p.toolSpecifications()) {
                ObjectNode function = tools.addObject().put("type", "function").putObject("function")
                        .put("name", tool.name());
                put(function, "description", tool.description());
                put(function, "parameters", schema(tool));
            }
        }
        if (p.toolChoice() != null) {
            // The enum constant's name is lowercased, so a constant named AUTO is sent as "auto".
            body.put("tool_choice", p.toolChoice().name().toLowerCase());
        }
        if (p.responseFormat() != null) {
            // JSON maps to json_object, and every other format type is sent as text; no schema
            // goes with it.
            body.putObject("response_format")
                    .put("type", p.responseFormat().type() == ResponseFormatType.JSON ? "json_object" : "text");
        }
        put(body, "enable_thinking", p.enableThinking());
        if (stream) {
            // include_usage makes the stream report token usage, which read then copies into the
            // Answer like any other chunk.
            body.put("stream", true).putObject("stream_options").put("include_usage", true);
        }
        return body;
    }

    /**
     * The message types are checked in a fixed order (system, tool result, assistant); any other
     * ChatMessage, including a subtype not listed here, is sent as a user message.
     */
    private static ObjectNode message(ChatMessage message) {
        ObjectNode node = JSON.createObjectNode();
        if (message instanceof SystemMessage) {
            return node.put("role", "system").put("content", message.text());
        }
        if (message instanceof ToolExecutionResultMessage) {
            ToolExecutionResultMessage result = (ToolExecutionResultMessage) message;
            return node.put("role", "tool").put("tool_call_id", result.id()).put("content", result.text());
        }
        if (message instanceof AiMessage) {
            AiMessage ai = (AiMessage) message;
            // Content is "" only when there is neither text nor a tool call; an assistant turn
            // that has tool calls but no text gets JSON null content.
            node.put("role", "assistant").put("content", ai.text() == null && !ai.hasToolExecutionRequests() ? "" : ai.text());
            if (ai.hasToolExecutionRequests()) {
                ArrayNode calls = node.putArray("tool_calls");
                for (ToolExecutionRequest call : ai.toolExecutionRequests()) {
                    calls.addObject().put("id", call.id()).put("type", "function").putObject("function")
                            .put("name", call.name()).put("arguments", call.arguments() == null ? "{}" : call.arguments());
                }
            }
            return node;
        }
        node.put("role", "user");
        // Only a UserMessage's content() can turn into parts. An image becomes a single image_url
        // part and a PDF becomes a single file part with a fixed file name, and then the message's
        // text is not sent.
        Object content = message instanceof UserMessage ? ((UserMessage) message).content() : null;
        if (content instanceof ImageContent) {
            node.putArray("content").addObject().put("type", "image_url").putObject("image_url")
                    .put("url", ((ImageContent) content).url());
        } else if (content instanceof PdfFileContent) {
            node.putArray("content").addObject().put("type", "file").putObject("file")
                    .put("filename", "document.pdf").put("file_data", ((PdfFileContent) content).url());
        } else {
            node.put("content", message.text());
        }
        return node;
    }

    @Override
    void read(JsonNode answer, Answer into) {
        // An error field aborts reading before any other field is copied into the Answer.
        if (answer.hasNonNull("error")) {
            throw new NovaException("The model answered with an error: " + answer.get("error"));
        }
        into.id(text(answer, "id"));
        into.model(text(answer, "model"));
        JsonNode usage = answer.path("usage");
        into.usage(integer(usage, "prompt_tokens"), integer(usage, "completion_tokens"), integer(usage, "total_tokens"));
        // Only the first choice is read, and path() yields missing nodes instead of null when
        // fields are absent.
        JsonNode choice = answer.path("choices").path(0);
        JsonNode message = choice.has("message") ? choice.get("message") : choice.path("delta");
        into.text(text(message, "content"));
        into.thinking(text(message, "reasoning_content"));
        // A call's own index wins; without one, its position in this array is used instead.
        // position++ runs on every pass, so two calls without indexes get 0 and 1.
        int position = 0;
        for (JsonNode call : message.path("tool_calls")) {
            JsonNode function = call.path("function");
            into.toolCall(call.path("index").asInt(position++), text(call, "id"), text(function, "name"),
                    text(function, "arguments"));
        }
        into.finish(text(choice, "finish_reason"));
    }

    @Override
    void read(ServerSentEvent event, Answer into) {
        // Trimming lets "[DONE]" match even with surrounding whitespace; the event data must not
        // be null.
        if (!"[DONE]".equals(event.data().trim())) {
            read(parse(event.data()), into);
        }
    }
}
