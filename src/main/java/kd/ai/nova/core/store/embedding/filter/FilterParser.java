/*
 * Turns a textual filter expression into a Filter object that can be used in embedding searches.
 */
package kd.ai.nova.core.store.embedding.filter;

public interface FilterParser {

    /**
     * Parses the specified expression.
     *
     * @param expression The expression to parse.
     * @return The parsed {@link Filter}.
     */
    Filter parse(final String expression);
}
