/*
 * Translates chat messages and parameters into the JSON of the Anthropic Messages endpoint, and
 * reads whole or streamed answers back into a ChatWire.Answer. body() walks the already expanded
 * messages once. System texts are set aside and joined at the top level; every other message
 * becomes a list of content blocks, and addTurn merges each list into a preceding turn of the same
 * role. Both read() overloads route content blocks through block(), so a streamed tool_use first
 * registers its id and name at the block's index, and later partial_json deltas at that same index
 * append its arguments. Error payloads throw a NovaException before anything is read.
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
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.ToolChoice;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.http.client.sse.ServerSentEvent;

/**
 * Anthropic Messages: {baseUrl}/v1/messages with x-api-key and anthropic-version; the system text
 * at top level, max_tokens always sent, tool_use / tool_result blocks, media as base64 sources.
 * topP is sent only when not 1.0, as some models refuse temperature and top_p together.
 */
final class AnthropicWire extends ChatWire {

    AnthropicWire(ModelOptions options) {
        super(options);
    }

    @Override
    ModelProvider provider() {
        return ModelProvider.ANTHROPIC;
    }

    @Override
    String url(String model, boolean stream) {
        return baseUrl + "/v1/messages";
    }

    @Override
    Map<String, String> headers() {
        // Map.of rejects null values, so a missing API key fails here with a NullPointerException
        // before the request is sent.
        return Map.of("x-api-key", options.getApiKey(), "anthropic-version", "2023-06-01");
    }

    @Override
    ObjectNode body(List<ChatMessage> messages, ChatRequestParameters p, boolean stream) {
        ObjectNode body = JSON.createObjectNode();
        put(body, "model", p.modelName());
        // The field is always present: it falls back to 4096 when the merged parameters carry no
        // limit, meaning neither the request nor ModelOptions set one.
        body.put("max_tokens", p.maxOutputTokens() != null ? p.maxOutputTokens() : 4096);
        // System texts are gathered rather than turned into turns, and are joined into the
        // top-level system field after the loop.
        List<String> system = new ArrayList<>();
        ArrayNode turns = JSON.createArrayNode();
        for (ChatMessage message : messages) {
            if (message instanceof SystemMessage) {
                system.add(message.text());
                continue;
            }
            ArrayNode blocks = JSON.createArrayNode();
            // Everything that is not an AiMessage, tool results included, goes out in a user turn.
            String role = message instanceof AiMessage ? "assistant" : "user";
            // A tool result becomes a tool_result block keyed by the id of the tool_use it
            // answers, with the result text as its content.
            if (message instanceof ToolExecutionResultMessage) {
                blocks.addObject().put("type", "tool_result").put("tool_use_id", ((ToolExecutionResultMessage) message).id())
                        .put("content", message.text());
            } else if (message instanceof UserMessage && ((UserMessage) message).content() != null) {
                // A user message that carries content becomes one image or document block from
                // mediaBlock, taking the place of a text block.
                blocks.add(mediaBlock(((UserMessage) message).content()));
            } else if (message.text() != null && !message.text().isEmpty()) {
                blocks.addObject().put("type", "text").put("text", message.text());
            }
            if (message instanceof AiMessage) {
                // Tool calls follow any text in the same assistant turn. arguments() parses each
                // call's arguments into an object, so blank or broken argument strings go out as
                // {}.
                for (ToolExecutionRequest call : ((AiMessage) message).toolExecutionRequests()) {
                    blocks.addObject().put("type", "tool_use").put("id", call.id()).put("name", call.name())
                            .set("input", arguments(call.arguments()));
                }
            }
            if (!blocks.isEmpty()) {
                // Merging same-role neighbours means consecutive tool results, each a user
                // message, share one user turn. For example, two results after one assistant turn
                // give [assistant, user{tool_result, tool_result}] rather than two user turns.
                addTurn(turns, role, "content", blocks);
            }
        }
        if (!system.isEmpty()) {
            // Several system messages become one string separated by a blank line; for example,
            // texts A and B give A, an empty line, then B.
            body.put("system", String.join("\n\n", system));
        }
        body.set("messages", turns);
        put(body, "temperature", p.temperature());
        // For example, a topP of 0.9 is sent as top_p 0.9, while 1.0 or null leaves the field out;
        // temperature above is sent whenever it is set.
        if (p.topP() != null && p.topP() != 1.0) {
            body.put("top_p", p.topP());
        }
        put(body, "top_k", p.topK());
        put(body, "stop_sequences", p.stopSequences());
        if (!p.toolSpecifications().isEmpty()) {
            ArrayNode tools = body.putArray("tools");
            // Each tool is declared by name, with schema() giving an empty object schema when the
            // tool has no parameters.
            for (ToolSpecification tool : p.toolSpecifications()) {
                ObjectNode node = tools.addObject().put("name", tool.name());
                put(node, "description", tool.description());
                put(node, "input_schema", schema(tool));
            }
        }
        if (p.toolChoice() != null) {
            // REQUIRED maps to any; every other ToolChoice constant is sent as its lower-cased
            // name, so AUTO gives auto.
            body.putObject("tool_choice").put("type", p.toolChoice() == ToolChoice.REQUIRED ? "any"
                    : p.toolChoice().name().toLowerCase());
        }
        if (stream) {
            body.put("stream", true);
        }
        return body;
    }

    /**
     * PDF content makes a document block and anything else an image block. When mediaParts holds
     * base64 data at index 2, that data and the MIME type at index 1 form a base64 source;
     * otherwise the URL at index 0 is sent as a url source.
     */
    private static ObjectNode mediaBlock(Content content) {
        String[] media = mediaParts(content);
        ObjectNode block = JSON.createObjectNode().put("type", content instanceof PdfFileContent ? "document" : "image");
        ObjectNode source = block.putObject("source");
        if (media[2] != null) {
            source.put("type", "base64").put("media_type", media[1]).put("data", media[2]);
        } else {
            source.put("type", "url").put("url", media[0]);
        }
        return block;
    }

    @Override
    void read(JsonNode answer, Answer into) {
        // The error check runs first, so an error body throws instead of yielding an empty answer.
        failOnError(answer);
        into.id(text(answer, "id"));
        into.model(text(answer, "model"));
        JsonNode usage = answer.path("usage");
        // No total is reported here, so Answer later builds TokenUsage from the input and output
        // counts alone.
        into.usage(integer(usage, "input_tokens"), integer(usage, "output_tokens"), null);
        // The position in the content array serves as the tool-call index, so each tool_use block
        // gets its own slot in the Answer.
        int index = 0;
        for (JsonNode block : answer.path("content")) {
            block(index++, block, true, into);
        }
        // finishReason maps the stop reason; for example, end_turn becomes STOP and tool_use
        // becomes TOOL_EXECUTION.
        into.finish(text(answer, "stop_reason"));
    }

    @Override
    void read(ServerSentEvent event, Answer into) {
        // Each event's data is a JSON object whose type field names the event; parse throws on
        // anything that is not JSON.
        JsonNode data = parse(event.data());
        failOnError(data);
        // Only block events carry an index; for any other event, path() gives a missing node and
        // asInt yields 0.
        int index = data.path("index").asInt();
        switch (data.path("type").asText()) {
            case "message_start":
                JsonNode message = data.path("message");
                into.id(text(message, "id"));
                into.model(text(message, "model"));
                // Only input tokens are known at the start. Output tokens arrive with
                // message_delta, and Answer.usage keeps any value that a later null does not
                // overwrite.
                into.usage(integer(message.path("usage"), "input_tokens"), null, null);
                break;
            case "content_block_start":
                // whole is false, so a tool_use start records only its id and name; its input
                // arrives afterwards as partial_json deltas.
                block(index, data.path("content_block"), false, into);
                break;
            case "content_block_delta":
                JsonNode delta = data.path("delta");
                // A delta carries text or thinking; both Answer methods ignore a null value, so
                // the absent field adds nothing.
                into.text(text(delta, "text"));
                into.thinking(text(delta, "thinking"));
                if (delta.has("partial_json")) {
                    // partial_json pieces are appended in arrival order under the block's index;
                    // for example, {"a": followed by 1} assembles to {"a":1}.
                    into.toolCall(index, null, null, text(delta, "partial_json"));
                }
                break;
            case "message_delta":
                into.finish(text(data.path("delta"), "stop_reason"));
                JsonNode usage = data.path("usage");
                into.usage(integer(usage, "input_tokens"), integer(usage, "output_tokens"), null);
                break;
            // Any other event type carries nothing this reader uses and is ignored.
            default:
                break;
        }
    }

    /**
     * A content block; a streamed tool_use block starts with empty input, its JSON following in
     * deltas.
     */
    private static void block(int index, JsonNode block, boolean whole, Answer into) {
        switch (block.path("type").asText()) {
            case "text":
                into.text(text(block, "text"));
                break;
            case "thinking":
                into.thinking(text(block, "thinking"));
                break;
            case "tool_use":
                // A whole answer's input object is serialized back to a JSON string. A streamed
                // start passes null instead, so its empty input object is not written ahead of the
                // deltas.
                into.toolCall(index, text(block, "id"), text(block, "name"), whole ? block.path("input").toString() : null);
                break;
            default:
                break;
        }
    }

    private static void failOnError(JsonNode node) {
        // A whole error body and a streamed error event both carry type error; the error object's
        // JSON goes into the exception message.
        if ("error".equals(node.path("type").asText())) {
            throw new NovaException("The model answered with an error: " + node.get("error"));
        }
    }
}
