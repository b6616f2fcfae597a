package kd.ai.nova.core.model.chat.listener;

import java.util.Map;

import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.response.ChatResponse;

/**
 * What a {@link ChatModelListener} sees after a successful call.
 */
public class ChatModelResponseContext {

    private final ChatResponse chatResponse;
    private final ChatRequest chatRequest;
    private final ModelProvider modelProvider;
    private final Map<Object, Object> attributes;

    public ChatModelResponseContext(ChatResponse chatResponse, ChatRequest chatRequest, ModelProvider modelProvider,
                                    Map<Object, Object> attributes) {
        this.chatResponse = chatResponse;
        this.chatRequest = chatRequest;
        this.modelProvider = modelProvider;
        this.attributes = attributes;
    }

    public ChatResponse chatResponse() {
        return chatResponse;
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
