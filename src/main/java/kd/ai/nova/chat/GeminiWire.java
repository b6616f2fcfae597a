/*
 * Builds request bodies for the Gemini generateContent endpoint and reads its answers, whole or
 * streamed, into a ChatWire.Answer. body() turns messages into role-tagged contents merged by
 * addTurn, collects system texts into one systemInstruction and declares tools. It also gathers
 * the sampling values into a generationConfig, which is left out when nothing in it is set. The
 * stream reader parses each event and hands it to the same reader used for a whole answer, so the
 * Answer accumulates text and tool calls across chunks.
 */
package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.Content;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.ResponseFormatType;
import kd.ai.nova.core.model.chat.request.ToolChoice;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.http.client.sse.ServerSentEvent;

/**
 * Gemini generateContent: {baseUrl}/v1beta/models/{model}:generateContent (or
 * :streamGenerateContent?alt=sse) with x-goog-api-key; systemInstruction, user/model contents,
 * functionDeclarations, functionCall / functionResponse parts, inlineData media and the sampling
 * values in generationConfig. A tool result goes back as the response {"content": text}.
 */
final class GeminiWire extends ChatWire {

    GeminiWire(ModelOptions options) {
        super(options);
    }

    @Override
    ModelProvider provider() {
        return ModelProvider.GOOGLE_AI_GEMINI;
    }

    @Override
    String url(String model, boolean stream) {
        // The model name goes into the path; for example, model m gives
        // /v1beta/models/m:generateContent after the base URL.
        return baseUrl + "/v1beta/models/" + model + (stream ? ":streamGenerateContent?alt=sse" : ":generateContent");
    }

    @Override
    Map<String, String> headers() {
        // Map.of rejects null values, so a missing API key fails here with a NullPointerException
        // before the request is sent.
        return Map.of("x-goog-api-key", options.getApiKey());
    }

    @Override
    ObjectNode body(List<ChatMessage> messages, ChatRequestParameters p, boolean stream) {
        ObjectNode body = JSON.createObjectNode();
        List<String> system = new ArrayList<>();
        ArrayNode contents = JSON.createArrayNode();
        for (ChatMessage message : messages) {
            if (message instanceof SystemMessage) {
                system.add(message.text());
                continue;
            }
            ArrayNode parts = JSON.createArrayNode();
            if (message instanceof ToolExecutionResultMessage) {
                ToolExecutionResultMessage result = (ToolExecutionResultMessage) message;
                ObjectNode response = parts.addObject().putObject("functionResponse");
                put(response, "id", result.id());
                // The function response carries the tool name from the result, while the id is
                // added only when it is non-null.
                response.put("name", result.toolName()).putObject("response").put("content", result.text());
            } else if (message instanceof UserMessage && ((UserMessage) message).content() != null) {
                // A user message that carries content becomes one media part, taking the place of
                // a text part.
                parts.add(mediaBlock(((UserMessage) message).content()));
            } else if (message.text() != null && !message.text().isEmpty()) {
                parts.addObject().put("text", message.text());
            }
            if (message instanceof AiMessage) {
                for (ToolExecutionRequest call : ((AiMessage) message).toolExecutionRequests()) {
                    ObjectNode functionCall = parts.addObject().putObject("functionCall");
                    put(functionCall, "id", call.id());
                    // Arguments go out as a parsed object; blank or unparsable text becomes {}.
                    functionCall.put("name", call.name()).set("args", arguments(call.arguments()));
                }
            }
            if (!parts.isEmpty()) {
                // Tool results travel in user turns, so consecutive results merge into one user
                // entry with several functionResponse parts.
                addTurn(contents, message instanceof AiMessage ? "model" : "user", "parts", parts);
            }
        }
        if (!system.isEmpty()) {
            body.putObject("systemInstruction").putArray("parts").addObject().put("text", String.join("\n\n", system));
        }
        body.set("contents", contents);
        if (!p.toolSpecifications().isEmpty()) {
            ArrayNode declarations = body.putArray("tools").addObject().putArray("functionDeclarations");
            for (ToolSpecification tool : p.toolSpecifications()) {
                ObjectNode declaration = declarations.addObject().put("name", tool.name());
                put(declaration, "description", tool.description());
                // A tool without parameters, or with an empty properties map, gets no parameters
                // field at all; AnthropicWire always sends a schema.
                if (tool.parameters() != null && !tool.parameters().properties().isEmpty()) {
                    put(declaration, "parameters", schema(tool));
                }
            }
        }
        if (p.toolChoice() != null) {
            body.putObject("toolConfig").putObject("functionCallingConfig")
                    .put("mode", p.toolChoice() == ToolChoice.REQUIRED ? "ANY" : p.toolChoice().name());
        }
        ObjectNode config = JSON.createObjectNode();
        put(config, "temperature", p.temperature());
        put(config, "topP", p.topP());
        put(config, "topK", p.topK());
        put(config, "maxOutputTokens", p.maxOutputTokens());
        put(config, "stopSequences", p.stopSequences());
        // As elsewhere, a penalty of 0 is left out.
        putPenalty(config, "presencePenalty", p.presencePenalty());
        putPenalty(config, "frequencyPenalty", p.frequencyPenalty());
        if (p.responseFormat() != null) {
            // Any response format type other than JSON asks for text/plain.
            config.put("responseMimeType", p.responseFormat().type() == ResponseFormatType.JSON ? "application/json" : "text/plain");
        }
        // Null leaves thinkingConfig out. True asks for thoughts to be included, and false sets a
        // thinking budget of 0.
        if (p.enableThinking() != null) {
            ObjectNode thinking = config.putObject("thinkingConfig");
            if (p.enableThinking()) {
                thinking.put("includeThoughts", true);
            } else {
                thinking.put("thinkingBudget", 0);
            }
        }
        // An empty config is omitted rather than sent as {}.
        if (!config.isEmpty()) {
            body.set("generationConfig", config);
        }
        return body;
    }

    private static ObjectNode mediaBlock(Content content) {
        String[] media = mediaParts(content);
        ObjectNode part = JSON.createObjectNode();
        if (media[2] != null) {
            part.putObject("inlineData").put("mimeType", media[1]).put("data", media[2]);
        } else {
            part.putObject("fileData").put("fileUri", media[0]);
        }
        return part;
    }

    @Override
    void read(JsonNode answer, Answer into) {
        // hasNonNull lets an explicit null error through, and only an error value stops reading
        // before anything is taken.
        if (answer.hasNonNull("error")) {
            throw new NovaException("The model answered with an error: " + answer.get("error"));
        }
        into.id(text(answer, "responseId"));
        into.model(text(answer, "modelVersion"));
        JsonNode usage = answer.path("usageMetadata");
        // A total is read here as well, so the three-argument TokenUsage is used whenever it is
        // present.
        into.usage(integer(usage, "promptTokenCount"), integer(usage, "candidatesTokenCount"), integer(usage, "totalTokenCount"));
        // Only the first candidate is read. A missing candidate becomes a missing node, which
        // yields no parts and no finish reason.
        JsonNode candidate = answer.path("candidates").path(0);
        for (JsonNode part : candidate.path("content").path("parts")) {
            // Parts marked as thought go to thinking, parts with a functionCall go to tool calls,
            // and everything else goes to text.
            if (part.path("thought").asBoolean(false)) {
                into.thinking(text(part, "text"));
            } else if (part.has("functionCall")) {
                JsonNode call = part.get("functionCall");
                // The index is the number of calls already collected, so every functionCall, even
                // across stream chunks, gets a fresh slot holding its complete args.
                into.toolCall(into.toolCallCount(), text(call, "id"), text(call, "name"),
                        call.has("args") ? call.get("args").toString() : null);
            } else {
                into.text(text(part, "text"));
            }
        }
        into.finish(text(candidate, "finishReason"));
        // With no candidate at all, a blockReason in promptFeedback is recorded as CONTENT_FILTER.
        if (candidate.isMissingNode() && answer.path("promptFeedback").has("blockReason")) {
            into.finish(FinishReason.CONTENT_FILTER);
        }
    }

    @Override
    void read(ServerSentEvent event, Answer into) {
        // Each event's data is read as a complete response chunk; ids keep the first value, while
        // model, usage and finish reason take the latest non-null value.
        read(parse(event.data()), into);
    }
}
