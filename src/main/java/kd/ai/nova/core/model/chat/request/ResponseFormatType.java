package kd.ai.nova.core.model.chat.request;

import kd.ai.nova.util.Experimental;

/**
 * The type of a response format.
 * Currently, the two supported types of response formats are {@link #TEXT} (default) and {@link #JSON}.
 */
@Experimental
public enum ResponseFormatType {

    /**
     * The text response format (default).
     * This type allows the LLM to generate any text response (unconstrained).
     */
    TEXT,

    /**
     * The JSON response format.
     * Only certain LLMs support this format.
     * This type forces the LLM to generate a syntactically valid JSON (constrained).
     */
    JSON
}
