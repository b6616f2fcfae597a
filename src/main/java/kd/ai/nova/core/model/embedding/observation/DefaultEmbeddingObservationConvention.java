/*
 * Turns an EmbeddingObservationContext into the observation name and tags Micrometer records for
 * one embedding call. Low-cardinality tags hold only the fixed operation type and the provider, so
 * their set of values stays small. High-cardinality tags add per-call numbers read from the
 * context and its response, each added only when its value is present. Every public method rejects
 * a null context before reading it.
 */
package kd.ai.nova.core.model.embedding.observation;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import java.util.List;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.model.output.Response;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.util.Assert;
import kd.ai.nova.util.Nullable;

public class DefaultEmbeddingObservationConvention implements EmbeddingObservationConvention {
    public static final String DEFAULT_NAME = "nova.embedding.model";
    private static final String NONE = "none";
    private final String name;

    /**
     * Passes the same literal as DEFAULT_NAME, so both constructors give the same name unless a
     * custom one is supplied.
     */
    public DefaultEmbeddingObservationConvention() {
        this("nova.embedding.model");
    }

    public DefaultEmbeddingObservationConvention(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Joins a fixed prefix with the provider; for example, provider "local" gives "embedding
     * local".
     */
    @Nullable
    public String getContextualName(EmbeddingObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        return "embedding " + context.getProvider();
    }

    public KeyValues getLowCardinalityKeyValues(EmbeddingObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        return KeyValues.of(this.aiOperationType(), this.aiProvider(context));
    }

    protected KeyValue aiOperationType() {
        return KeyValue.of(EmbeddingObservationDocumentation.LowCardinalityKeyNames.AI_OPERATION_TYPE, "embedding");
    }

    protected KeyValue aiProvider(EmbeddingObservationContext context) {
        return KeyValue.of(EmbeddingObservationDocumentation.LowCardinalityKeyNames.AI_PROVIDER, context.getProvider());
    }

    /**
     * Segment count is always tagged, even when zero. The dimension comes from the first embedding
     * alone and is skipped when the response is unset or its content is null or empty. Input and
     * total token counts are each tagged only when non-null, and output tokens are never tagged.
     */
    public KeyValues getHighCardinalityKeyValues(EmbeddingObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        KeyValues keyValues = KeyValues.empty();
        keyValues = keyValues.and(EmbeddingObservationDocumentation.HighCardinalityKeyNames.SEGMENT_COUNT.asString(), String.valueOf(context.getSegmentCount()));
        Response<List<Embedding>> response = context.getResponse();
        if (response != null && response.content() != null && !response.content().isEmpty()) {
            keyValues = keyValues.and(EmbeddingObservationDocumentation.HighCardinalityKeyNames.EMBEDDING_DIMENSIONS.asString(), String.valueOf(response.content().get(0).dimension()));
        }

        TokenUsage usage = context.getTokenUsage();
        if (usage != null) {
            if (usage.inputTokenCount() != null) {
                keyValues = keyValues.and(EmbeddingObservationDocumentation.HighCardinalityKeyNames.USAGE_INPUT_TOKENS.asString(), String.valueOf(usage.inputTokenCount()));
            }

            if (usage.totalTokenCount() != null) {
                keyValues = keyValues.and(EmbeddingObservationDocumentation.HighCardinalityKeyNames.USAGE_TOTAL_TOKENS.asString(), String.valueOf(usage.totalTokenCount()));
            }
        }

        return keyValues;
    }
}
