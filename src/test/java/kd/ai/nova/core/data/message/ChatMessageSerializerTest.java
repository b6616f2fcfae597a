/*
 * Checks that every chat message kind survives a JSON round trip through ChatMessageSerializer and
 * ChatMessageDeserializer, both one message at a time and as a whole list. It also checks that a
 * ToolResponseMessage keeps its nested results, that a data-URL image is split into MIME type and
 * base64 data, and that input with no type or no JSON at all is rejected.
 */
package kd.ai.nova.core.data.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.tool.ToolExecutionRequest;

class ChatMessageSerializerTest {

    @Test
    void roundTripsEveryMessageKind() {
        // Kept in a variable so the same result can be reused in the bundled ToolResponseMessage
        // below.
        ToolExecutionResultMessage result = new ToolExecutionResultMessage("c1", "weather", "{\"sky\":\"clear\"}");
        List<ChatMessage> messages = List.of(
                new SystemMessage("be brief"),
                new UserMessage("hi"),
                new UserMessage(ImageContent.from("data:image/png;base64,iVBORw0KGgo=")),
                new UserMessage(ImageContent.from("https://example.com/cat.png")),
                new UserMessage(PdfFileContent.from("data:application/pdf;base64,JVBERi0=")),
                AiMessage.builder().text("calling").thinking("need weather")
                        .toolExecutionRequests(List.of(ToolExecutionRequest.builder().id("c1").name("weather").arguments("{\"city\":\"Paris\"}").build()))
                        .build(),
                AiMessage.from("done"),
                result);
        for (ChatMessage message : messages) {
            // Each message must read back equal to the one that was written.
            assertEquals(message, ChatMessageDeserializer.messageFromJson(ChatMessageSerializer.messageToJson(message)));
        }
        // The list form must keep both the contents and the order.
        assertEquals(messages, ChatMessageDeserializer.messagesFromJson(ChatMessageSerializer.messagesToJson(messages)));

        ToolResponseMessage bundle = ToolResponseMessage.builder()
                .addMessage(result).addMessage(new ToolExecutionResultMessage("c2", "time", "noon")).build();
        ToolResponseMessage read = (ToolResponseMessage) ChatMessageDeserializer.messageFromJson(ChatMessageSerializer.messageToJson(bundle));
        // Only the nested results are compared, and both of them must survive in order.
        assertEquals(bundle.getMessages(), read.getMessages());

        // Reading back a data URL splits it into the MIME type and the base64 payload after the
        // comma.
        UserMessage image = (UserMessage) ChatMessageDeserializer.messageFromJson(ChatMessageSerializer.messageToJson(messages.get(2)));
        assertEquals("image/png", ((ImageContent) image.content()).mimeType());
        assertEquals("iVBORw0KGgo=", ((ImageContent) image.content()).base64Data());
    }

    @Test
    void rejectsJsonWithoutType() {
        // A JSON object with no type field, and text that is not JSON, both give
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ChatMessageDeserializer.messageFromJson("{\"text\":\"hi\"}"));
        assertThrows(IllegalArgumentException.class, () -> ChatMessageDeserializer.messageFromJson("not json"));
    }
}
