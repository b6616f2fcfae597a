/*
 * Fluent builder whose setters return this so calls chain. build resolves the registry, optionally
 * attaches a metrics handler, and wraps the result in an AdvisorObservationConfig.
 */
package kd.ai.nova.chat.advisor.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

public class AdvisorObservationConfigurer {

    private ObservationRegistry observationRegistry;
    private MeterRegistry meterRegistry;
    /**
     * Defaults to true, so metrics are recorded whenever a MeterRegistry is supplied, unless this
     * is turned off.
     */
    private boolean metricsEnabled = true;

    public AdvisorObservationConfigurer observationRegistry(ObservationRegistry registry) {
        this.observationRegistry = registry;
        return this;
    }

    public AdvisorObservationConfigurer meterRegistry(MeterRegistry registry) {
        this.meterRegistry = registry;
        return this;
    }

    public AdvisorObservationConfigurer metricsEnabled(boolean enabled) {
        this.metricsEnabled = enabled;
        return this;
    }

    public AdvisorObservationConfig build() {
        // With no registry set, build creates one, which the metrics handler below can join, and
        // also writes it back into this field.
        if (observationRegistry == null) {
            observationRegistry = ObservationRegistry.create();
        }

        // Both conditions must hold; without a MeterRegistry no handler is attached and advisor
        // invocations are not counted.
        if (metricsEnabled && meterRegistry != null) {
            registerHandlers(observationRegistry, meterRegistry);
        }

        return new AdvisorObservationConfig(observationRegistry);
    }

    /**
     * Attaches the handler to the registry's shared config, so it applies to every observation
     * that registry creates.
     */
    private void registerHandlers(ObservationRegistry registry, MeterRegistry meterRegistry) {
        registry.observationConfig()
                .observationHandler(new AdvisorObservationHandler(meterRegistry));
    }

    public static AdvisorObservationConfigurer create() {
        return new AdvisorObservationConfigurer();
    }
}
