package kd.ai.nova.core.data.message;

import java.util.List;

/**
 * Writes chat messages in the type-tagged JSON form that {@link ChatMessageDeserializer} reads.
 */
public final class ChatMessageSerializer {

    static final ChatMessageJsonCodec CODEC = new JacksonChatMessageJsonCodec();

    private ChatMessageSerializer() {
    }

    public static String messageToJson(ChatMessage message) {
        return CODEC.messageToJson(message);
    }

    public static String messagesToJson(List<ChatMessage> messages) {
        return CODEC.messagesToJson(messages);
    }
}
