/*
 * Wraps the message and metadata that augmentation receives. The constructor copies the metadata
 * into an unmodifiable map, or uses an empty one for null, so later changes to the caller's map do
 * not show here.
 */
package kd.ai.nova.rag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.core.data.message.ChatMessage;

/**
 * The user message to augment, with metadata about the request.
 */
public class AugmentationRequest {

    private final ChatMessage chatMessage;
    private final Map<String, Object> metadata;

    public AugmentationRequest(ChatMessage chatMessage, Map<String, Object> metadata) {
        this.chatMessage = chatMessage;
        this.metadata = metadata == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public ChatMessage chatMessage() {
        return chatMessage;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }
}
