/*
 * Wraps any model result with the token usage and finish reason of the call that produced it, as
 * an immutable generic value. The two from factories fill the missing parts with null. Equality
 * ignores the type parameter, so responses are compared by their three fields alone.
 */
package kd.ai.nova.core.model.output;

import java.util.Objects;

/**
 * A model result with its token usage and finish reason (both may be null).
 */
public class Response<T> {

    private final T content;
    private final TokenUsage tokenUsage;
    private final FinishReason finishReason;

    public Response(T content, TokenUsage tokenUsage, FinishReason finishReason) {
        this.content = content;
        this.tokenUsage = tokenUsage;
        this.finishReason = finishReason;
    }

    /**
     * Both factories leave the finish reason null; this one also leaves token usage null.
     */
    public static <T> Response<T> from(T content) {
        return new Response<>(content, null, null);
    }

    public static <T> Response<T> from(T content, TokenUsage tokenUsage) {
        return new Response<>(content, tokenUsage, null);
    }

    public T content() {
        return content;
    }

    public TokenUsage tokenUsage() {
        return tokenUsage;
    }

    public FinishReason finishReason() {
        return finishReason;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Response)) {
            return false;
        }
        Response<?> other = (Response<?>) o;
        // Finish reasons are compared with ==, content and token usage with Objects.equals, so
        // nulls on both sides match.
        return Objects.equals(content, other.content) && Objects.equals(tokenUsage, other.tokenUsage)
                && finishReason == other.finishReason;
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, tokenUsage, finishReason);
    }

    @Override
    public String toString() {
        return "Response { content = " + content + ", tokenUsage = " + tokenUsage + ", finishReason = " + finishReason + " }";
    }
}
