package kd.ai.nova.core.model.input;

/**
 * A rendered prompt text, as a StructuredPromptFactory gives it.
 */
public class Prompt {

    private final String text;

    public Prompt(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }
}
