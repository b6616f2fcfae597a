/*
 * Lets Micrometer apply this convention only to EmbeddingObservationContext instances and skip
 * every other context type.
 */
package kd.ai.nova.core.model.embedding.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

public interface EmbeddingObservationConvention extends ObservationConvention<EmbeddingObservationContext> {
    default boolean supportsContext(Observation.Context context) {
        return context instanceof EmbeddingObservationContext;
    }
}
