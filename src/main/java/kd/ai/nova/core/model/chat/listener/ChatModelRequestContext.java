package kd.ai.nova.core.model.chat.listener;

import java.util.Map;

import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;

/**
 * What a {@link ChatModelListener} sees before a call. The attributes map is shared with the
 * response or error context of the same call.
 */
public class ChatModelRequestContext {

    private final ChatRequest chatRequest;
    private final ModelProvider modelProvider;
    private final Map<Object, Object> attributes;

    public ChatModelRequestContext(ChatRequest chatRequest, ModelProvider modelProvider, Map<Object, Object> attributes) {
        this.chatRequest = chatRequest;
        this.modelProvider = modelProvider;
        this.attributes = attributes;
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
