/*
 * Wraps a response format type in a small immutable value, with shared TEXT and JSON instances.
 * Equality and hash code follow the type alone, so new ResponseFormat(ResponseFormatType.JSON)
 * equals JSON.
 */
package kd.ai.nova.core.model.chat.request;

import java.util.Objects;

/**
 * The format the model is asked to answer in.
 */
public class ResponseFormat {

    public static final ResponseFormat TEXT = new ResponseFormat(ResponseFormatType.TEXT);
    public static final ResponseFormat JSON = new ResponseFormat(ResponseFormatType.JSON);

    private final ResponseFormatType type;

    public ResponseFormat(ResponseFormatType type) {
        this.type = type;
    }

    public ResponseFormatType type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Types are compared by reference, so two formats are equal only when they hold the same
        // type instance or both hold null.
        return o instanceof ResponseFormat && type == ((ResponseFormat) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    @Override
    public String toString() {
        return "ResponseFormat { type = " + type + " }";
    }
}
