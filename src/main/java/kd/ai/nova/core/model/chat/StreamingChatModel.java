package kd.ai.nova.core.model.chat;

import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.response.StreamingChatResponseHandler;

/**
 * A chat model that streams its answer to a handler.
 */
public interface StreamingChatModel {

    void chat(ChatRequest chatRequest, StreamingChatResponseHandler handler);

    default ModelProvider provider() {
        return ModelProvider.OTHER;
    }
}
