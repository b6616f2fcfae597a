package kd.ai.nova.core.data.message;

import java.util.Objects;

/**
 * A user turn: either text or one media {@link Content}. A media-only message has null text.
 */
public class UserMessage implements ChatMessage {

    private final String text;
    private final Content content;

    public UserMessage(String text) {
        this.text = text;
        this.content = null;
    }

    public UserMessage(Content content) {
        this.text = null;
        this.content = content;
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.USER;
    }

    @Override
    public String text() {
        return text;
    }

    /**
     * The media content, or null for a text message.
     */
    public Content content() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserMessage)) {
            return false;
        }
        UserMessage other = (UserMessage) o;
        return Objects.equals(text, other.text) && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, content);
    }

    @Override
    public String toString() {
        return "UserMessage { text = " + (text == null ? null : "\"" + text + "\"") + ", content = " + content + " }";
    }
}
