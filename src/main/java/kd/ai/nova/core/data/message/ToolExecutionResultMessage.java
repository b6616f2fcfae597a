/*
 * Carries the text a tool returned, together with the call id and the tool name, as a chat message
 * of type TOOL_EXECUTION_RESULT. Two results are equal only when id, tool name and text all match,
 * and any of the three may be null.
 */
package kd.ai.nova.core.data.message;

import java.util.Objects;

/**
 * The result of one tool call, tied to the call by its id.
 */
public class ToolExecutionResultMessage implements ChatMessage {

    private final String id;
    private final String toolName;
    private final String text;

    public ToolExecutionResultMessage(String id, String toolName, String text) {
        this.id = id;
        this.toolName = toolName;
        this.text = text;
    }

    public String id() {
        return id;
    }

    public String toolName() {
        return toolName;
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.TOOL_EXECUTION_RESULT;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolExecutionResultMessage)) {
            return false;
        }
        ToolExecutionResultMessage other = (ToolExecutionResultMessage) o;
        // Objects.equals treats two nulls as equal, so results without an id still compare by
        // their other fields.
        return Objects.equals(id, other.id) && Objects.equals(toolName, other.toolName) && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, toolName, text);
    }

    @Override
    public String toString() {
        return "ToolExecutionResultMessage { id = \"" + id + "\", toolName = \"" + toolName + "\", text = \"" + text + "\" }";
    }
}
