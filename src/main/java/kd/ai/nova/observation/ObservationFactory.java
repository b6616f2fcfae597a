/*
 * Shared observation setup. getObservationRegistryConfig() gives, on first use, a real
 * ObservationRegistry carrying NovaTraceLoggingHandler, made through AdvisorObservationConfigurer;
 * clients built without a registry of their own use it. getTraceStorage() gives where traces go:
 * an InMemoryTraceDataStorage unless another storage is set.
 */
package kd.ai.nova.observation;

import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.chat.advisor.observation.AdvisorObservationConfig;
import kd.ai.nova.chat.advisor.observation.AdvisorObservationConfigurer;
import kd.ai.nova.observation.trace.NovaTraceLoggingHandler;
import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.util.Assert;

public final class ObservationFactory {

    private static volatile TraceDataStorage traceStorage = new InMemoryTraceDataStorage();
    private static volatile AdvisorObservationConfig observationRegistryConfig;

    private ObservationFactory() {
    }

    public static TraceDataStorage getTraceStorage() {
        return traceStorage;
    }

    public static void setTraceStorage(TraceDataStorage storage) {
        Assert.notNull(storage, "traceStorage must not be null");
        traceStorage = storage;
    }

    public static AdvisorObservationConfig getObservationRegistryConfig() {
        AdvisorObservationConfig config = observationRegistryConfig;
        if (config == null) {
            synchronized (ObservationFactory.class) {
                if (observationRegistryConfig == null) {
                    ObservationRegistry registry = ObservationRegistry.create();
                    registry.observationConfig().observationHandler(new NovaTraceLoggingHandler());
                    observationRegistryConfig = AdvisorObservationConfigurer.create()
                            .observationRegistry(registry)
                            .build();
                }
                config = observationRegistryConfig;
            }
        }
        return config;
    }
}
