/*
 * Turns a ChatModelObservationContext into Micrometer names and tags. getName returns the name
 * given at construction, DEFAULT_NAME by default, while the contextual name joins "chat " and the
 * provider. Low-cardinality tags come from the request and always number three. High-cardinality
 * tags come from the response and are added one at a time, only for the values that are present.
 */
package kd.ai.nova.core.model.chat.observation;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import kd.ai.nova.core.model.chat.observation.ChatModelObservationDocumentation.HighCardinalityKeyNames;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationDocumentation.LowCardinalityKeyNames;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.util.Assert;

/**
 * Names a chat model observation {@code nova.chat.model} ("chat &lt;provider&gt;" in traces) and tags
 * it with the operation, provider and requested model, plus the response model, finish reason and
 * token counts when known.
 */
public class DefaultChatModelObservationConvention implements ChatModelObservationConvention {

    public static final String DEFAULT_NAME = "nova.chat.model";
    /**
     * Tag value for the requested model when the request has no parameters or its parameters have
     * no model name.
     */
    private static final String NONE = "none";

    private final String name;

    public DefaultChatModelObservationConvention() {
        this(DEFAULT_NAME);
    }

    public DefaultChatModelObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContextualName(ChatModelObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        // For provider "local" this gives "chat local"; the context constructor requires a
        // provider with text, so the suffix is never blank.
        return "chat " + context.getProvider();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(ChatModelObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        ChatRequestParameters parameters = context.getChatRequest().parameters();
        // Both checks are needed because ChatRequest.parameters() may be null and each parameter
        // value may be unset; either case yields "none".
        String model = parameters != null && parameters.modelName() != null ? parameters.modelName() : NONE;
        return KeyValues.of(KeyValue.of(LowCardinalityKeyNames.AI_OPERATION_TYPE, "chat"),
                KeyValue.of(LowCardinalityKeyNames.AI_PROVIDER, context.getProvider()),
                KeyValue.of(LowCardinalityKeyNames.REQUEST_MODEL, model));
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(ChatModelObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        KeyValues keyValues = KeyValues.empty();
        ChatResponse response = context.getChatResponse();
        // Before setChatResponse is called on the context, the result is an empty KeyValues.
        if (response == null) {
            return keyValues;
        }
        if (response.metadata() != null && response.metadata().modelName() != null) {
            // KeyValues.and returns a new set rather than changing this one, so each result must
            // be reassigned to keep the added tag.
            keyValues = keyValues.and(HighCardinalityKeyNames.RESPONSE_MODEL.asString(), response.metadata().modelName());
        }
        if (response.finishReason() != null) {
            keyValues = keyValues.and(HighCardinalityKeyNames.RESPONSE_FINISH_REASON.asString(), response.finishReason().name());
        }
        TokenUsage usage = response.tokenUsage();
        if (usage != null) {
            if (usage.inputTokenCount() != null) {
                // Each count may be null on its own; a usage with input 12, output 30 and total 42
                // yields three tags with the values "12", "30" and "42".
                keyValues = keyValues.and(HighCardinalityKeyNames.USAGE_INPUT_TOKENS.asString(), String.valueOf(usage.inputTokenCount()));
            }
            if (usage.outputTokenCount() != null) {
                keyValues = keyValues.and(HighCardinalityKeyNames.USAGE_OUTPUT_TOKENS.asString(), String.valueOf(usage.outputTokenCount()));
            }
            if (usage.totalTokenCount() != null) {
                keyValues = keyValues.and(HighCardinalityKeyNames.USAGE_TOTAL_TOKENS.asString(), String.valueOf(usage.totalTokenCount()));
            }
        }
        return keyValues;
    }
}
