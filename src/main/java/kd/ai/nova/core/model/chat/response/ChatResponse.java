/*
 * Holds one model answer as an immutable value built through Builder: the AI message, the provider
 * metadata and the request metadata. finishReason() and tokenUsage() delegate to the metadata and
 * return null when it is absent. Builder.from copies an existing response, so a caller can change
 * one field, such as the request metadata, and build a new response.
 */
package kd.ai.nova.core.model.chat.response;

import java.util.Objects;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;

/**
 * A model answer: the AI message, the provider's metadata (may be null) and, once the client has
 * added it, the request metadata. finishReason() and tokenUsage() read through the metadata.
 */
public class ChatResponse {

    private final AiMessage aiMessage;
    private final ChatResponseMetadata metadata;
    private final RequestMetadata requestMetadata;

    private ChatResponse(Builder builder) {
        this.aiMessage = builder.aiMessage;
        this.metadata = builder.metadata;
        this.requestMetadata = builder.requestMetadata;
    }

    public AiMessage aiMessage() {
        return aiMessage;
    }

    public ChatResponseMetadata metadata() {
        return metadata;
    }

    public RequestMetadata requestMetadata() {
        return requestMetadata;
    }

    public FinishReason finishReason() {
        // Null metadata yields null rather than throwing, so callers must handle a null finish
        // reason and a null token usage.
        return metadata == null ? null : metadata.finishReason();
    }

    public TokenUsage tokenUsage() {
        return metadata == null ? null : metadata.tokenUsage();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatResponse)) {
            return false;
        }
        ChatResponse other = (ChatResponse) o;
        // Request metadata is left out of equality and hash code, so two responses differing only
        // there are equal; toString omits it as well.
        return Objects.equals(aiMessage, other.aiMessage) && Objects.equals(metadata, other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aiMessage, metadata);
    }

    @Override
    public String toString() {
        return "ChatResponse { aiMessage = " + aiMessage + ", metadata = " + metadata + " }";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private AiMessage aiMessage;
        private ChatResponseMetadata metadata;
        private RequestMetadata requestMetadata;

        /**
         * Copies the AI message, metadata and request metadata of {@code response}.
         */
        public Builder from(ChatResponse response) {
            // A null response copies nothing and leaves the builder's fields as they were.
            if (response != null) {
                // Fields are copied by reference, so the new response shares the message and
                // metadata objects with the source.
                this.aiMessage = response.aiMessage;
                this.metadata = response.metadata;
                this.requestMetadata = response.requestMetadata;
            }
            return this;
        }

        public Builder aiMessage(AiMessage aiMessage) {
            this.aiMessage = aiMessage;
            return this;
        }

        public Builder metadata(ChatResponseMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder requestMetadata(RequestMetadata requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public ChatResponse build() {
            return new ChatResponse(this);
        }
    }
}
