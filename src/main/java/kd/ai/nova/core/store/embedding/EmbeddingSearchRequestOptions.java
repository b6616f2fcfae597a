/*
 * An immutable value that holds the limits for an embedding search: a cap on results, a score
 * floor and an optional Filter. The builder only collects nullable values, and all defaulting and
 * validation happen in the constructor. build() and direct construction therefore apply exactly
 * the same checks.
 */
package kd.ai.nova.core.store.embedding;

import java.util.Objects;

import kd.ai.nova.core.store.embedding.filter.Filter;
import kd.ai.nova.util.Utils;
import kd.ai.nova.util.ValidationUtils;

public class EmbeddingSearchRequestOptions {

    private final int maxResults;
    private final double minScore;

    private final Filter filter;

    public EmbeddingSearchRequestOptions(Integer maxResults, Double minScore, Filter filter) {
        // A null maxResults becomes 3 before the check, and zero or a negative value is rejected.
        this.maxResults = ValidationUtils.ensureGreaterThanZero(Utils.getOrDefault(maxResults, 3), "maxResults");
        // A null minScore becomes 0.0, which keeps every score. Values outside 0.0 to 1.0 are
        // rejected. For example, builder().build() gives maxResults 3, minScore 0.0 and a null
        // filter.
        this.minScore = ValidationUtils.ensureBetween(Utils.getOrDefault(minScore, 0.0), 0.0, 1.0, "minScore");
        // No check is made, so a null filter means no filtering condition is carried.
        this.filter = filter;
    }

    public static EmbeddingSearchRequestOptionsBuilder builder() {
        return new EmbeddingSearchRequestOptionsBuilder();
    }

    public int maxResults() {
        return this.maxResults;
    }


    public double minScore() {
        return this.minScore;
    }


    public Filter filter() {
        return this.filter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EmbeddingSearchRequestOptions)) return false;
        final EmbeddingSearchRequestOptions other = (EmbeddingSearchRequestOptions) o;
        // minScore is compared with ==, so two options are equal only when the doubles match
        // exactly.
        return maxResults == other.maxResults && minScore == other.minScore && Objects.equals(filter, other.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxResults, minScore, filter);
    }

    @Override
    public String toString() {
        return "EmbeddingSearchRequest(maxResults=" + this.maxResults + ", minScore=" + this.minScore + ", filter=" + this.filter + ")";
    }

    public static class EmbeddingSearchRequestOptionsBuilder {

        private Integer maxResults;
        private Double minScore;
        private Filter filter;

        /**
         * Package-private, so code outside this package obtains a builder only through builder().
         */
        EmbeddingSearchRequestOptionsBuilder() {
        }


        public EmbeddingSearchRequestOptionsBuilder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }


        public EmbeddingSearchRequestOptionsBuilder minScore(Double minScore) {
            this.minScore = minScore;
            return this;
        }


        public EmbeddingSearchRequestOptionsBuilder filter(Filter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Unset fields pass through as null so that the constructor can apply its defaults and
         * range checks.
         */
        public EmbeddingSearchRequestOptions build() {
            return new EmbeddingSearchRequestOptions(this.maxResults, this.minScore, this.filter);
        }
    }
}
