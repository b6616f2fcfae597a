/*
 * Converts single chat messages and message lists to and from JSON strings.
 */
package kd.ai.nova.core.data.message;

import java.util.List;

public interface ChatMessageJsonCodec {
    ChatMessage messageFromJson(String json);

    List<ChatMessage> messagesFromJson(String json);

    String messageToJson(ChatMessage message);

    String messagesToJson(List<ChatMessage> messages);
}
