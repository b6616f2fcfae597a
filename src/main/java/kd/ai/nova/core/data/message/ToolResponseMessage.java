/*
 * Chat message that groups several tool execution results from one round. It always reports type
 * TOOL_RESPONSE and empty text. The results live in one mutable list. That list is set through the
 * constructors, the setter, addMessage, or the nested Builder, whose build step copies the
 * collected list.
 */
package kd.ai.nova.core.data.message;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具响应消息，代表一轮包含多个工具执行结果的响应。
 * <p>
 * 此消息类型允许模型在一次交互中处理多个工具执行结果。
 *
 */
public class ToolResponseMessage implements ChatMessage {

    private static final String EMPTY_STRING = "";
    /**
     * 工具响应列表
     */
    private List<ToolExecutionResultMessage> messages = new ArrayList<>();

    public ToolResponseMessage() {
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getMessages.
     */
    public ToolResponseMessage(List<ToolExecutionResultMessage> messages) {
        this.messages = messages;
    }

    /**
     * Private constructor for builder
     */
    private ToolResponseMessage(Builder builder) {
        // Copies the builder's list so further builder calls don't alter the built message; a null
        // list becomes an empty one.
        this.messages = builder.messages != null ? new ArrayList<>(builder.messages) : new ArrayList<>();
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.TOOL_RESPONSE;
    }

    /**
     * Hidden from JSON so the always-empty text does not appear beside the results.
     */
    @Override
    @JsonIgnore
    public String text() {
        return "";
    }

    public List<ToolExecutionResultMessage> getMessages() {
        return messages;
    }

    /**
     * Alias of getMessages that returns the same list instance.
     */
    public List<ToolExecutionResultMessage> getResponses() {
        return messages;
    }

    public void setMessages(List<ToolExecutionResultMessage> messages) {
        this.messages = messages;
    }

    public void addMessage(ToolExecutionResultMessage message) {
        messages.add(message);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ToolResponseMessage { ");
        sb.append("type=").append(type());
        sb.append(", messages=");

        if (messages == null) {
            sb.append("null");
        } else {
            sb.append("[");
            // Separates entries with commas, so two results a and b print as "ToolResponseMessage
            // { type=TOOL_RESPONSE, messages=[a, b] }".
            for (int i = 0; i < messages.size(); i++) {
                ToolExecutionResultMessage msg = messages.get(i);
                sb.append(msg);
                if (i < messages.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Builder class for ToolResponseMessage
     */
    public static class Builder {

        private List<ToolExecutionResultMessage> messages;

        /**
         * Same effect as messages(): both replace, rather than extend, whatever addMessage has
         * collected so far.
         */
        public Builder responses(List<ToolExecutionResultMessage> responses) {
            this.messages = responses;
            return this;
        }

        public Builder messages(List<ToolExecutionResultMessage> messages) {
            this.messages = messages;
            return this;
        }

        public Builder addMessage(ToolExecutionResultMessage message) {
            // Creates the list on first use; otherwise it appends to the very list passed to
            // messages() or responses().
            if (this.messages == null) {
                this.messages = new ArrayList<>();
            }
            this.messages.add(message);
            return this;
        }

        public ToolResponseMessage build() {
            return new ToolResponseMessage(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
