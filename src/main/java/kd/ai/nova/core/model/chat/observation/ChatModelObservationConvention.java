/*
 * Base type for chat model observation conventions; supportsContext accepts only
 * ChatModelObservationContext instances, so Micrometer applies it to chat model observations
 * alone.
 */
package kd.ai.nova.core.model.chat.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

public interface ChatModelObservationConvention extends ObservationConvention<ChatModelObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof ChatModelObservationContext;
    }
}
