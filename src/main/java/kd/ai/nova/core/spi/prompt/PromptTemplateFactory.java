/*
 * Defines how a template Input, made of a template string and an optional name, becomes a
 * Template. That Template substitutes a variables map into the pattern on each render call.
 */
package kd.ai.nova.core.spi.prompt;

import java.util.Map;

import kd.ai.nova.util.Internal;

/**
 * Factory interface for creating prompt templates.
 * <p>
 * This factory creates template instances from input specifications,
 * which can then be rendered with variables to produce text prompts.
 * Unlike structured prompts which parse structured objects, these
 * templates process raw string patterns with variable substitution.
 */
@Internal
public interface PromptTemplateFactory {

    /**
     * Creates a prompt template from the given input.
     *
     * @param input The template input specification
     * @return A template that can be rendered to create prompt text
     */
    Template create(Input input);

    /**
     * Represents a prompt template that can be rendered.
     */
    @Internal
    interface Template {

        /**
         * Renders the template with the provided variables.
         *
         * @param variables Map of variable names to their values
         * @return Rendered text with variables substituted
         */
        String render(Map<String, Object> variables);
    }

    /**
     * Input specification for creating a prompt template.
     */
    @Internal
    interface Input {

        /**
         * Returns the template string with variable placeholders.
         *
         * @return Template string containing placeholders for variables
         */
        String getTemplate();

        /**
         * Returns a logical name for this template.
         *
         * @return Template name, defaults to "template"
         */
        default String getName() {
            // Every Input that does not override this reports the same fixed name, so this default
            // cannot tell templates apart.
            return "template";
        }
    }
}
