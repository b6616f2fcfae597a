package kd.ai.nova.core.model.input;

import java.util.Objects;

import kd.ai.nova.core.data.message.UserMessage;

/**
 * A rendered prompt text.
 */
public class Prompt {

    private final String text;

    public Prompt(String text) {
        this.text = text;
    }

    public static Prompt from(String text) {
        return new Prompt(text);
    }

    public String text() {
        return text;
    }

    public UserMessage toUserMessage() {
        return new UserMessage(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Prompt && Objects.equals(text, ((Prompt) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return "Prompt { text = \"" + text + "\" }";
    }
}
