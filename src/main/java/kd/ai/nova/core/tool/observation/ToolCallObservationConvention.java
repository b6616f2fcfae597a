/*
 * Narrows Micrometer's observation convention to tool calls, so it applies only to
 * ToolCallObservationContext instances and their subclasses.
 */
package kd.ai.nova.core.tool.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

public interface ToolCallObservationConvention extends ObservationConvention<ToolCallObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof ToolCallObservationContext;
    }
}
