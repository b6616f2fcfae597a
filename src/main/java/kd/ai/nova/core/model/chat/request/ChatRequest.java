package kd.ai.nova.core.model.chat.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.tool.ToolSpecification;

/**
 * The messages and parameters of one model call. Tool specifications live inside the parameters;
 * {@link #toolSpecifications()} reads them from there.
 */
public class ChatRequest {

    private final List<ChatMessage> messages;
    private final ChatRequestParameters parameters;

    private ChatRequest(Builder builder) {
        this.messages = builder.messages == null ? new ArrayList<>() : new ArrayList<>(builder.messages);
        ChatRequestParameters params = builder.parameters;
        List<ToolSpecification> specs = builder.toolSpecifications;
        if (specs != null && (params != null || !specs.isEmpty())) {
            params = DefaultChatRequestParameters.builder().overrideWith(params).toolSpecifications(specs).build();
        }
        this.parameters = params;
    }

    public List<ChatMessage> messages() {
        return messages;
    }

    /**
     * May be null when no parameters were given.
     */
    public ChatRequestParameters parameters() {
        return parameters;
    }

    /**
     * The tool specifications of the parameters; empty, never null, when there are none.
     */
    public List<ToolSpecification> toolSpecifications() {
        if (parameters == null || parameters.toolSpecifications() == null) {
            return Collections.emptyList();
        }
        return parameters.toolSpecifications();
    }

    /**
     * A request with its own copy of the message list and the same parameters.
     */
    public ChatRequest copy() {
        return mutable().build();
    }

    /**
     * A builder filled with this request's messages and parameters.
     */
    public Builder mutable() {
        return builder().messages(messages).parameters(parameters);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatRequest)) {
            return false;
        }
        ChatRequest other = (ChatRequest) o;
        return messages.equals(other.messages) && Objects.equals(parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messages, parameters);
    }

    @Override
    public String toString() {
        return "ChatRequest { messages = " + messages + ", parameters = " + parameters + " }";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private List<ChatMessage> messages;
        private ChatRequestParameters parameters;
        private List<ToolSpecification> toolSpecifications;

        public Builder messages(List<ChatMessage> messages) {
            this.messages = messages;
            return this;
        }

        public Builder parameters(ChatRequestParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Stored into the parameters at build time, replacing any they hold.
         */
        public Builder toolSpecifications(List<ToolSpecification> toolSpecifications) {
            this.toolSpecifications = toolSpecifications;
            return this;
        }

        public ChatRequest build() {
            return new ChatRequest(this);
        }
    }
}
