/*
 * Convention type for advisor observations whose default supportsContext accepts only
 * AdvisorObservationContext, so other observation kinds are skipped.
 */
package kd.ai.nova.chat.advisor.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

public interface AdvisorObservationConvention extends ObservationConvention<AdvisorObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof AdvisorObservationContext;
    }
}
