/*
 * Reads a single message, or a JSON array of messages, through the codec that
 * ChatMessageSerializer holds, so writing and reading share one form.
 */
package kd.ai.nova.core.data.message;

import java.util.List;

/**
 * Reads chat messages written by {@link ChatMessageSerializer}.
 */
public final class ChatMessageDeserializer {

    private ChatMessageDeserializer() {
    }

    public static ChatMessage messageFromJson(String json) {
        return ChatMessageSerializer.CODEC.messageFromJson(json);
    }

    /**
     * A null string gives an empty list.
     */
    public static List<ChatMessage> messagesFromJson(String json) {
        return ChatMessageSerializer.CODEC.messagesFromJson(json);
    }
}
