/*
 * Holds what is known about one embedding call for the observation machinery: the segment count
 * and provider, fixed when built, and the response, attached later through a setter. Token usage
 * is read through the response rather than stored, so it stays null until a response is set.
 */
package kd.ai.nova.core.model.embedding.observation;

import io.micrometer.observation.Observation;

import java.util.List;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.model.output.Response;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.util.Assert;
import kd.ai.nova.util.Nullable;

public class EmbeddingObservationContext extends Observation.Context {
    private final int segmentCount;
    private final String provider;
    @Nullable
    private Response<List<Embedding>> response;

    EmbeddingObservationContext(int segmentCount, String provider) {
        // Rejects a null or blank provider, so build() throws if provider(...) was never called;
        // segmentCount is not checked and defaults to 0 in the builder.
        Assert.hasText(provider, "provider cannot be null or empty");
        this.segmentCount = segmentCount;
        this.provider = provider;
    }

    public static EmbeddingObservationContext.Builder builder() {
        return new EmbeddingObservationContext.Builder();
    }

    public int getSegmentCount() {
        return this.segmentCount;
    }

    public String getProvider() {
        return this.provider;
    }

    @Nullable
    public Response<List<Embedding>> getResponse() {
        return this.response;
    }

    /**
     * Passing null clears the response, which also makes getTokenUsage return null again.
     */
    public void setResponse(@Nullable Response<List<Embedding>> response) {
        this.response = response;
    }

    @Nullable
    public TokenUsage getTokenUsage() {
        return this.response != null ? this.response.tokenUsage() : null;
    }

    public static final class Builder {
        private int segmentCount;
        private String provider;

        private Builder() {
        }

        public EmbeddingObservationContext.Builder segmentCount(int segmentCount) {
            this.segmentCount = segmentCount;
            return this;
        }

        public EmbeddingObservationContext.Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public EmbeddingObservationContext build() {
            return new EmbeddingObservationContext(this.segmentCount, this.provider);
        }
    }
}
