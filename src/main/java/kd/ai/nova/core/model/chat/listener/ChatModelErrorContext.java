package kd.ai.nova.core.model.chat.listener;

import java.util.Map;

import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;

/**
 * What a {@link ChatModelListener} sees after a failed call.
 */
public class ChatModelErrorContext {

    private final Throwable error;
    private final ChatRequest chatRequest;
    private final ModelProvider modelProvider;
    private final Map<Object, Object> attributes;

    public ChatModelErrorContext(Throwable error, ChatRequest chatRequest, ModelProvider modelProvider,
                                 Map<Object, Object> attributes) {
        this.error = error;
        this.chatRequest = chatRequest;
        this.modelProvider = modelProvider;
        this.attributes = attributes;
    }

    public Throwable error() {
        return error;
    }

    public ChatRequest chatRequest() {
        return chatRequest;
    }

    public ModelProvider modelProvider() {
        return modelProvider;
    }

    public Map<Object, Object> attributes() {
        return attributes;
    }
}
