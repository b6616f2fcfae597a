/*
 * Turns finished embedding observations into Micrometer counters. A successful stop logs at debug
 * level, counts one invocation tagged with the provider and success=true, and then adds token
 * counters from the response. An error logs a warning and counts one invocation with
 * success=false, but records no tokens; the onStop Micrometer runs after it counts nothing.
 * Counters are looked up by name and tags in the given MeterRegistry, so repeated calls with the
 * same tags add to the same counter.
 */
package kd.ai.nova.core.model.embedding.observation;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.core.model.output.TokenUsage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddingObservationHandler implements ObservationHandler<EmbeddingObservationContext> {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddingObservationHandler.class);
    private static final String METRIC_NAME = "nova.ai.embedding.invocations";
    private static final String TOKEN_METRIC_NAME = "nova.ai.embedding.tokens";
    private final MeterRegistry meterRegistry;

    public EmbeddingObservationHandler(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public void onStop(EmbeddingObservationContext context) {
        if (context.getError() != null) {
            return;
        }
        logger.debug("Embedding model call to provider {} completed successfully", context.getProvider());
        this.generateMetrics(context, true);
        this.generateTokenMetrics(context);
    }

    public void onError(EmbeddingObservationContext context) {
        logger.warn("Embedding model call to provider {} failed", context.getProvider());
        this.generateMetrics(context, false);
    }

    public boolean supportsContext(Observation.Context context) {
        return context instanceof EmbeddingObservationContext;
    }

    /**
     * Builds the tag list afresh on each call; for example, provider "local" after a failure adds
     * one to the counter tagged provider=local, success=false.
     */
    private void generateMetrics(EmbeddingObservationContext context, boolean isSuccess) {
        List<Tag> tags = new ArrayList<>();
        tags.add(Tag.of("provider", context.getProvider()));
        tags.add(Tag.of("success", String.valueOf(isSuccess)));
        Counter.builder("nova.ai.embedding.invocations").tags(tags).description("The number of embedding model invocations").register(this.meterRegistry).increment();
    }

    private void generateTokenMetrics(EmbeddingObservationContext context) {
        TokenUsage usage = context.getTokenUsage();
        // With no response attached there is no usage, so nothing token-related is counted.
        if (usage == null) {
            return;
        }

        List<Tag> baseTags = new ArrayList<>();
        baseTags.add(Tag.of("provider", context.getProvider()));
        // Input and total share one metric name and differ only in the token_type tag; a usage of
        // 12 input and 12 total tokens adds 12 to each series. Counts are narrowed with intValue
        // before incrementing.
        if (usage.inputTokenCount() != null) {
            Counter.builder("nova.ai.embedding.tokens")
                .tags(baseTags)
                .tag("token_type", "input")
                .description("The number of tokens used in embedding operations")
                .register(this.meterRegistry)
                .increment(usage.inputTokenCount().intValue());
        }

        if (usage.totalTokenCount() != null) {
            Counter.builder("nova.ai.embedding.tokens")
                .tags(baseTags)
                .tag("token_type", "total")
                .description("The number of tokens used in embedding operations")
                .register(this.meterRegistry)
                .increment(usage.totalTokenCount().intValue());
        }
    }
}
