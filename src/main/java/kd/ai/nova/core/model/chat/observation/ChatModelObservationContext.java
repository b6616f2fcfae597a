/*
 * Micrometer observation context for one chat model call. The builder collects the request and the
 * provider name, and build() passes them to the package-private constructor, which rejects a null
 * request or a provider without text. The response stays null until setChatResponse is called, and
 * DefaultChatModelObservationConvention reads it from here to add its response tags.
 */
package kd.ai.nova.core.model.chat.observation;

import io.micrometer.observation.Observation;

import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.util.Assert;
import kd.ai.nova.util.Nullable;

/**
 * Observation context of one chat model call: the request, the provider name and, once the call
 * returned, the response.
 */
public class ChatModelObservationContext extends Observation.Context {

    private final ChatRequest chatRequest;
    private final String provider;
    @Nullable
    private ChatResponse chatResponse;

    ChatModelObservationContext(ChatRequest chatRequest, String provider) {
        Assert.notNull(chatRequest, "chatRequest cannot be null");
        Assert.hasText(provider, "provider cannot be null or empty");
        this.chatRequest = chatRequest;
        this.provider = provider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ChatRequest getChatRequest() {
        return chatRequest;
    }

    public String getProvider() {
        return provider;
    }

    @Nullable
    public ChatResponse getChatResponse() {
        return chatResponse;
    }

    public void setChatResponse(@Nullable ChatResponse chatResponse) {
        this.chatResponse = chatResponse;
    }

    public static final class Builder {

        private ChatRequest chatRequest;
        private String provider;

        private Builder() {
        }

        public Builder chatRequest(ChatRequest chatRequest) {
            this.chatRequest = chatRequest;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Validation happens in the constructor, so an unset request or provider makes build()
         * fail through Assert.
         */
        public ChatModelObservationContext build() {
            return new ChatModelObservationContext(chatRequest, provider);
        }
    }
}
