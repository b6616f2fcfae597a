/*
 * One response passed back through the advisor chain: the model's ChatResponse (null when an
 * advisor answers without one) and the request context the advisors shared.
 */
package kd.ai.nova.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.core.model.chat.response.ChatResponse;

public final class ChatClientResponse {
    private final ChatResponse chatResponse;
    private final Map<String, Object> context;

    public ChatClientResponse(ChatResponse chatResponse, Map<String, Object> context) {
        this.chatResponse = chatResponse;
        // The map is copied into an unmodifiable map, so later changes to the caller's map or to
        // the builder do not reach this response; a null context becomes an empty map.
        this.context = context != null ? Collections.unmodifiableMap(new HashMap<>(context)) : Collections.emptyMap();
    }

    public ChatResponse chatResponse() {
        return chatResponse;
    }

    public Map<String, Object> context() {
        return context;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "ChatClientResponse{chatResponse=" + chatResponse + ", context=" + context + '}';
    }

    public static final class Builder {
        private ChatResponse chatResponse;
        /**
         * The map starts empty and each context() call adds to it; a key given twice keeps its
         * last value.
         */
        private Map<String, Object> context = new HashMap<>();

        private Builder() {}

        public Builder chatResponse(ChatResponse chatResponse) {
            this.chatResponse = chatResponse;
            return this;
        }

        public Builder context(Map<String, Object> context) {
            this.context.putAll(context);
            return this;
        }

        public ChatClientResponse build() {
            // build() can be called again after further changes, because each call copies the map
            // as it is at that moment.
            return new ChatClientResponse(chatResponse, context);
        }
    }
}
