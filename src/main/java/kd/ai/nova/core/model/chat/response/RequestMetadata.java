/*
 * Carries a conversation id returned alongside a chat result; the nested Builder collects it and
 * build() copies it into an immutable instance, so an id never set stays null.
 */
package kd.ai.nova.core.model.chat.response;

/**
 * 附加metadata类，用于提供前面返回结果的metadata
 *
 */
public class RequestMetadata {
    private final String conversationId;

    protected RequestMetadata(Builder builder) {
        this.conversationId = builder.conversationId;
    }

    public String conversationId() {
        return conversationId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String conversationId;

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public RequestMetadata build() {
            return new RequestMetadata(this);
        }
    }
}
