/*
 * Holds the ObservationRegistry that AdvisorObservationConfigurer.build produces; when built there
 * it is never null, because a missing registry becomes a new one (ObservationRegistry.create()).
 */
package kd.ai.nova.chat.advisor.observation;

import io.micrometer.observation.ObservationRegistry;

public class AdvisorObservationConfig {

    private final ObservationRegistry observationRegistry;

    public AdvisorObservationConfig(ObservationRegistry observationRegistry) {
        this.observationRegistry = observationRegistry;
    }

    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }
}
