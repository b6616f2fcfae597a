/*
 * Holds the input, output and total token counts of a model call as an immutable value in which
 * any count may be null. The two-argument constructor derives the total and delegates to the
 * three-argument one. The three-argument constructor takes the total as given and does not check
 * it against the parts.
 */
package kd.ai.nova.core.model.output;

import java.util.Objects;

/**
 * Token counts of a model call; each may be null when the provider does not report it. The total
 * defaults to input plus output when both are known.
 */
public class TokenUsage {

    private final Integer inputTokenCount;
    private final Integer outputTokenCount;
    private final Integer totalTokenCount;

    public TokenUsage(Integer inputTokenCount, Integer outputTokenCount) {
        // Derives the total only when both parts are known: TokenUsage(120, 30) gets 150, while
        // TokenUsage(120, null) leaves the total null. The sum is computed in int and is not
        // range-checked.
        this(inputTokenCount, outputTokenCount,
                inputTokenCount != null && outputTokenCount != null ? inputTokenCount + outputTokenCount : null);
    }

    public TokenUsage(Integer inputTokenCount, Integer outputTokenCount, Integer totalTokenCount) {
        this.inputTokenCount = inputTokenCount;
        this.outputTokenCount = outputTokenCount;
        this.totalTokenCount = totalTokenCount;
    }

    public Integer inputTokenCount() {
        return inputTokenCount;
    }

    public Integer outputTokenCount() {
        return outputTokenCount;
    }

    public Integer totalTokenCount() {
        return totalTokenCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TokenUsage)) {
            return false;
        }
        TokenUsage other = (TokenUsage) o;
        // All three counts take part in equality, so a stated total that differs from input plus
        // output makes two otherwise equal usages unequal.
        return Objects.equals(inputTokenCount, other.inputTokenCount)
                && Objects.equals(outputTokenCount, other.outputTokenCount)
                && Objects.equals(totalTokenCount, other.totalTokenCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputTokenCount, outputTokenCount, totalTokenCount);
    }

    @Override
    public String toString() {
        return "TokenUsage { inputTokenCount = " + inputTokenCount + ", outputTokenCount = " + outputTokenCount
                + ", totalTokenCount = " + totalTokenCount + " }";
    }
}
