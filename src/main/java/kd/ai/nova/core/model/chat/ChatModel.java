/*
 * Blocking chat model contract: implementors supply chat(ChatRequest), and the varargs overload
 * wraps its messages into a request without parameters and delegates to it.
 */
package kd.ai.nova.core.model.chat;

import java.util.Arrays;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.response.ChatResponse;

/**
 * A blocking chat model.
 */
public interface ChatModel {

    ChatResponse chat(ChatRequest chatRequest);

    default ChatResponse chat(ChatMessage... messages) {
        return chat(ChatRequest.builder().messages(Arrays.asList(messages)).build());
    }

    default ModelProvider provider() {
        return ModelProvider.OTHER;
    }
}
