package kd.ai.nova.core.template;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A functional interface for rendering template strings with variables.
 * <p>
 * This interface extends {@link BiFunction} to provide a clear contract
 * for template rendering operations, where a template string and a map
 * of variables are combined to produce a rendered string.
 */
public interface TemplateRenderer extends BiFunction<String, Map<String, Object>, String> {

    /**
     * Renders a template string with the provided variables.
     *
     * @param template  The template string containing placeholders
     * @param variables A map of variable names to their values
     * @return The rendered template string with placeholders replaced
     */
    @Override
    String apply(String template, Map<String, Object> variables);
}
