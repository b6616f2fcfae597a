/*
 * Holds one model turn, built through Builder, with text, thinking and tool calls. Two turns are
 * equal only when all three match.
 */
package kd.ai.nova.core.data.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.nova.core.tool.ToolExecutionRequest;

/**
 * A model turn: text, the tool calls the model asks for, or both; thinking holds the model's
 * reasoning text when the provider returns one. toolExecutionRequests() is never null.
 */
public class AiMessage implements ChatMessage {

    private final String text;
    private final String thinking;
    private final List<ToolExecutionRequest> toolExecutionRequests;

    private AiMessage(Builder builder) {
        this.text = builder.text;
        this.thinking = builder.thinking;
        // A null list becomes an empty list, so toolExecutionRequests() never returns null. Any
        // other list is copied into an unmodifiable one, so later changes to the builder's list do
        // not reach the message.
        this.toolExecutionRequests = builder.toolExecutionRequests == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.toolExecutionRequests));
    }

    /**
     * Gives a text-only turn, with null thinking and no tool calls.
     */
    public static AiMessage from(String text) {
        return builder().text(text).build();
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.AI;
    }

    @Override
    public String text() {
        return text;
    }

    /**
     * Returns the same value as text().
     */
    public String getText() {
        return text;
    }

    public String thinking() {
        return thinking;
    }

    public List<ToolExecutionRequest> toolExecutionRequests() {
        return toolExecutionRequests;
    }

    /**
     * True when at least one tool call is present. Both this and hasToolCalls read the list, which
     * is never null.
     */
    public boolean hasToolExecutionRequests() {
        return !toolExecutionRequests.isEmpty();
    }

    public boolean hasToolCalls() {
        return hasToolExecutionRequests();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AiMessage)) {
            return false;
        }
        AiMessage other = (AiMessage) o;
        // The tool-call lists must hold equal requests in the same order. For example, calls [a,
        // b] and [b, a] make the messages unequal.
        return Objects.equals(text, other.text) && Objects.equals(thinking, other.thinking)
                && toolExecutionRequests.equals(other.toolExecutionRequests);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, thinking, toolExecutionRequests);
    }

    @Override
    public String toString() {
        // Leaves out thinking. Text is quoted, and a null text prints as null.
        return "AiMessage { text = " + (text == null ? null : "\"" + text + "\"")
                + ", toolExecutionRequests = " + toolExecutionRequests + " }";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String text;
        private String thinking;
        private List<ToolExecutionRequest> toolExecutionRequests;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder thinking(String thinking) {
            this.thinking = thinking;
            return this;
        }

        /**
         * The list is kept as given until build copies it.
         */
        public Builder toolExecutionRequests(List<ToolExecutionRequest> toolExecutionRequests) {
            this.toolExecutionRequests = toolExecutionRequests;
            return this;
        }

        public AiMessage build() {
            return new AiMessage(this);
        }
    }
}
