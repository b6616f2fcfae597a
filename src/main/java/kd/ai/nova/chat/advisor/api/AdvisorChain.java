/*
 * Common chain supertype, giving a no-op Micrometer observation registry unless an implementation
 * overrides it.
 */
package kd.ai.nova.chat.advisor.api;

import io.micrometer.observation.ObservationRegistry;

public interface AdvisorChain {
    default ObservationRegistry getObservationRegistry() {
        return ObservationRegistry.NOOP;
    }
}
