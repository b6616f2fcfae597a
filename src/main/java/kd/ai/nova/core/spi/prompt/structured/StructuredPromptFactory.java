package kd.ai.nova.core.spi.prompt.structured;

import kd.ai.nova.core.model.input.Prompt;
import kd.ai.nova.util.Internal;

/**
 * Factory interface for converting structured objects to prompts.
 * <p>
 * This factory transforms domain-specific objects into prompt instances,
 * allowing for flexible and type-safe structured prompting. Unlike template
 * processing which works with variable substitution, structured prompting
 * converts entire objects into prompt representations.
 */
@Internal
public interface StructuredPromptFactory {

    /**
     * Converts an object into a prompt.
     *
     * @param structuredPromptObject The object to convert to a prompt
     * @return A prompt instance representing the input object
     */
    Prompt toPrompt(Object structuredPromptObject);
}
