/*
 * Immutable system-role chat message holding one text; equality and hash depend only on that text,
 * null included.
 */
package kd.ai.nova.core.data.message;

import java.util.Objects;

public class SystemMessage implements ChatMessage {

    private final String text;

    public SystemMessage(String text) {
        this.text = text;
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.SYSTEM;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SystemMessage && Objects.equals(text, ((SystemMessage) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        // The text is printed as is between quotes, so a null text shows as "null" inside them.
        return "SystemMessage { text = \"" + text + "\" }";
    }
}
