/*
 * Turns chat messages into Jackson trees and back. toNode writes the type tag, the fields of each
 * message kind and the text, and fromNode switches on the tag to rebuild the message. Both
 * directions share one static ObjectMapper. A ToolResponseMessage is written and read as nested
 * result objects by calling the same two methods recursively.
 */
package kd.ai.nova.core.data.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.core.tool.ToolExecutionRequest;

/**
 * Type-tagged JSON form of chat messages: every message object carries {@code "type"} (its
 * {@link ChatMessageType}) and media content carries its {@link ContentType}, for example
 * {@code {"type":"USER","content":{"type":"IMAGE","url":"data:image/png;base64,..."}}}.
 */
class JacksonChatMessageJsonCodec implements ChatMessageJsonCodec {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public ChatMessage messageFromJson(String json) {
        // A null string gives null.
        return json == null ? null : fromNode(read(json));
    }

    @Override
    public List<ChatMessage> messagesFromJson(String json) {
        // A null string gives an empty list.
        List<ChatMessage> messages = new ArrayList<>();
        if (json != null) {
            for (JsonNode node : read(json)) {
                messages.add(fromNode(node));
            }
        }
        return messages;
    }

    @Override
    public String messageToJson(ChatMessage message) {
        // Any message kind that toNode does not handle throws IllegalArgumentException.
        return toNode(message).toString();
    }

    @Override
    public String messagesToJson(List<ChatMessage> messages) {
        ArrayNode array = MAPPER.createArrayNode();
        messages.forEach(m -> array.add(toNode(m)));
        return array.toString();
    }

    private static JsonNode read(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Jackson parse errors become IllegalArgumentException, carrying the parser's message.
            throw new IllegalArgumentException("Invalid chat message JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static ObjectNode toNode(ChatMessage message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("type", message.type().name());
        if (message instanceof ToolExecutionResultMessage) {
            ToolExecutionResultMessage result = (ToolExecutionResultMessage) message;
            // Writes only id and toolName here; the text is added by the shared put at the end.
            node.put("id", result.id());
            node.put("toolName", result.toolName());
        } else if (message instanceof ToolResponseMessage) {
            // Returns early, so this kind gets no text field. A null list is written as an empty
            // array, and each result carries its own type tag.
            ArrayNode results = node.putArray("messages");
            List<ToolExecutionResultMessage> list = ((ToolResponseMessage) message).getMessages();
            if (list != null) {
                list.forEach(r -> results.add(toNode(r)));
            }
            return node;
        } else if (message instanceof AiMessage) {
            AiMessage ai = (AiMessage) message;
            // Thinking is left out when null, and requests are written only when there are any.
            // Reading an absent field gives null thinking and an empty list.
            if (ai.thinking() != null) {
                node.put("thinking", ai.thinking());
            }
            if (ai.hasToolExecutionRequests()) {
                ArrayNode requests = node.putArray("toolExecutionRequests");
                for (ToolExecutionRequest r : ai.toolExecutionRequests()) {
                    // A null id, name or arguments is written as JSON null and read back as null.
                    requests.addObject().put("id", r.id()).put("name", r.name()).put("arguments", r.arguments());
                }
            }
        } else if (message instanceof UserMessage && ((UserMessage) message).content() != null) {
            Content content = ((UserMessage) message).content();
            // Text is still written after the content. fromNode builds the message from the
            // content alone whenever content is present.
            ObjectNode contentNode = node.putObject("content").put("type", content.type().name());
            if (content instanceof ImageContent) {
                contentNode.put("url", ((ImageContent) content).url());
            } else if (content instanceof PdfFileContent) {
                contentNode.put("url", ((PdfFileContent) content).url());
            } else {
                // Content other than an image or a PDF throws.
                throw new IllegalArgumentException("Unsupported content: " + content.getClass().getName());
            }
        } else if (!(message instanceof UserMessage || message instanceof SystemMessage)) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass().getName());
        }
        // Runs for every kind except the tool response. A null text becomes JSON null.
        node.put("text", message.text());
        return node;
    }

    private static ChatMessage fromNode(JsonNode node) {
        String type = text(node, "type");
        // A missing or null tag throws here, and an unknown name throws IllegalArgumentException
        // from valueOf.
        if (type == null) {
            throw new IllegalArgumentException("Chat message JSON without type: " + node);
        }
        switch (ChatMessageType.valueOf(type)) {
            case SYSTEM:
                return new SystemMessage(text(node, "text"));
            case USER:
                JsonNode content = node.get("content");
                if (content == null || content.isNull()) {
                    return new UserMessage(text(node, "text"));
                }
                String url = text(content, "url");
                // Any content type other than PDF, even a missing one, reads as an image. For
                // example, {"url":"x"} gives ImageContent.from("x").
                return new UserMessage(ContentType.PDF.name().equals(text(content, "type"))
                        ? PdfFileContent.from(url) : ImageContent.from(url));
            case AI:
                List<ToolExecutionRequest> requests = new ArrayList<>();
                // path yields a missing node for an absent field, and iterating it gives no
                // elements.
                for (JsonNode r : node.path("toolExecutionRequests")) {
                    requests.add(ToolExecutionRequest.builder()
                            .id(text(r, "id")).name(text(r, "name")).arguments(text(r, "arguments")).build());
                }
                return AiMessage.builder().text(text(node, "text")).thinking(text(node, "thinking"))
                        .toolExecutionRequests(requests).build();
            case TOOL_EXECUTION_RESULT:
                return new ToolExecutionResultMessage(text(node, "id"), text(node, "toolName"), text(node, "text"));
            case TOOL_RESPONSE:
                List<ToolExecutionResultMessage> results = new ArrayList<>();
                for (JsonNode r : node.path("messages")) {
                    // Each nested element is read as a full message; one that is not a tool result
                    // throws ClassCastException.
                    results.add((ToolExecutionResultMessage) fromNode(r));
                }
                return new ToolResponseMessage(results);
            default:
                throw new IllegalArgumentException("Unsupported message type: " + type);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A missing or JSON-null field gives null. Other values go through asText, so the number 5
        // reads as "5".
        return value == null || value.isNull() ? null : value.asText();
    }
}
