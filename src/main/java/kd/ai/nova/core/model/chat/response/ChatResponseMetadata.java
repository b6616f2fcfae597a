/*
 * Carries the provider-reported details of one response (id, model name, token usage, finish
 * reason) as an immutable value. A Builder sets any subset of fields, leaving the rest null, and
 * build() copies them into the instance. Equality and hash code cover all four fields, so two
 * metadata objects match only when every field matches, nulls included.
 */
package kd.ai.nova.core.model.chat.response;

import java.util.Objects;

import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;

/**
 * What the provider reports about a response: its id, the model that answered, token usage and
 * finish reason; each may be null.
 */
public class ChatResponseMetadata {

    private final String id;
    private final String modelName;
    private final TokenUsage tokenUsage;
    private final FinishReason finishReason;

    private ChatResponseMetadata(Builder builder) {
        this.id = builder.id;
        this.modelName = builder.modelName;
        this.tokenUsage = builder.tokenUsage;
        this.finishReason = builder.finishReason;
    }

    public String id() {
        return id;
    }

    public String modelName() {
        return modelName;
    }

    public TokenUsage tokenUsage() {
        return tokenUsage;
    }

    public FinishReason finishReason() {
        return finishReason;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatResponseMetadata)) {
            return false;
        }
        ChatResponseMetadata other = (ChatResponseMetadata) o;
        // Finish reasons are compared with ==, so they match only as the same instance or both
        // null; the other fields go through Objects.equals, which treats two nulls as equal.
        return Objects.equals(id, other.id) && Objects.equals(modelName, other.modelName)
                && Objects.equals(tokenUsage, other.tokenUsage) && finishReason == other.finishReason;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, modelName, tokenUsage, finishReason);
    }

    @Override
    public String toString() {
        return "ChatResponseMetadata { id = " + id + ", modelName = " + modelName + ", tokenUsage = " + tokenUsage
                + ", finishReason = " + finishReason + " }";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites the previous value and returns the builder for chaining. The builder
     * can be reused, and each build() takes a snapshot of its current fields.
     */
    public static class Builder {

        private String id;
        private String modelName;
        private TokenUsage tokenUsage;
        private FinishReason finishReason;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder tokenUsage(TokenUsage tokenUsage) {
            this.tokenUsage = tokenUsage;
            return this;
        }

        public Builder finishReason(FinishReason finishReason) {
            this.finishReason = finishReason;
            return this;
        }

        public ChatResponseMetadata build() {
            return new ChatResponseMetadata(this);
        }
    }
}
