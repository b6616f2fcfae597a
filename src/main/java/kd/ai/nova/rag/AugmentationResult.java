/*
 * Pairs the augmented message with the contents injected into it. A null list becomes an empty
 * list, but a non-null list is kept as given rather than copied, so the caller's later changes
 * show through contents().
 */
package kd.ai.nova.rag;

import java.util.Collections;
import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.rag.content.Content;

/**
 * The augmented message and the contents that were injected into it.
 */
public class AugmentationResult {

    private final ChatMessage chatMessage;
    private final List<Content> contents;

    public AugmentationResult(ChatMessage chatMessage, List<Content> contents) {
        this.chatMessage = chatMessage;
        this.contents = contents == null ? Collections.emptyList() : contents;
    }

    public ChatMessage chatMessage() {
        return chatMessage;
    }

    public List<Content> contents() {
        return contents;
    }
}
