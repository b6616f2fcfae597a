/*
 * Per-request model options. Every field starts null, and RequestOptionsConverter passes on only
 * the fields that were set, so an unset field keeps the model's default from ModelOptions.
 */
package kd.ai.nova.chat;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.model.chat.request.ResponseFormat;
import kd.ai.nova.core.model.chat.request.ToolChoice;

/**
 * Immutable once built; the stop-sequence list and the parameter map are kept as the caller passed
 * them, so later changes the caller makes to those objects show through.
 */
public class RequestOptions {
    private final String model;
    private final Double temperature;
    private final Double topP;
    private final Integer topK;
    private final Integer maxTokens;
    private final List<String> stopSequences;
    private final ToolChoice toolChoice;
    private final ResponseFormat responseFormat;
    private final Boolean reasoningContentAsThinking;
    private final Boolean enableThinking;
    /**
     * Each key maps to a value of any type; a null map means no extra parameters.
     */
    private final Map<String, Object> additionalParameters;

    /**
     * Copies each builder field, so changing the builder afterwards does not alter an instance
     * already built, apart from the shared list and map objects.
     */
    private RequestOptions(Builder builder) {
        this.model = builder.model;
        this.temperature = builder.temperature;
        this.topP = builder.topP;
        this.topK = builder.topK;
        this.maxTokens = builder.maxTokens;
        this.stopSequences = builder.stopSequences;
        this.toolChoice = builder.toolChoice;
        this.responseFormat = builder.responseFormat;
        this.reasoningContentAsThinking = builder.reasoningContentAsThinking;
        this.enableThinking = builder.enableThinking;
        this.additionalParameters = builder.additionalParameters;
    }

    /**
     * Each call returns a new builder with every field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getModel() {
        return model;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getTopP() {
        return topP;
    }

    public Integer getTopK() {
        return topK;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    /**
     * Returns the list that was passed in, or null when none was set.
     */
    public List<String> getStopSequences() {
        return stopSequences;
    }

    public ToolChoice getToolChoice() {
        return toolChoice;
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public Boolean getReasoningContentAsThinking() {
        return reasoningContentAsThinking;
    }

    public Boolean getEnableThinking() {
        return enableThinking;
    }

    /**
     * Returns the map that was passed in, or null when none was set.
     */
    public Map<String, Object> getAdditionalParameters() {
        return additionalParameters;
    }

    /**
     * Mutable and chainable; passing null to a setter returns that field to unset.
     */
    public static class Builder {
        private String model;
        private Double temperature;
        private Double topP;
        private Integer topK;
        private Integer maxTokens;
        private List<String> stopSequences;
        private ToolChoice toolChoice;
        private ResponseFormat responseFormat;
        private Boolean reasoningContentAsThinking;
        private Boolean enableThinking;
        private Map<String, Object> additionalParameters;

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder topK(Integer topK) {
            this.topK = topK;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder stopSequences(List<String> stopSequences) {
            this.stopSequences = stopSequences;
            return this;
        }

        public Builder toolChoice(ToolChoice toolChoice) {
            this.toolChoice = toolChoice;
            return this;
        }

        public Builder responseFormat(ResponseFormat responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public Builder reasoningContentAsThinking(Boolean reasoningContentAsThinking) {
            this.reasoningContentAsThinking = reasoningContentAsThinking;
            return this;
        }

        public Builder enableThinking(Boolean enableThinking) {
            this.enableThinking = enableThinking;
            return this;
        }

        public Builder additionalParameters(Map<String, Object> additionalParameters) {
            this.additionalParameters = additionalParameters;
            return this;
        }

        /**
         * May be called several times, and each call takes a snapshot of the builder's current
         * fields.
         */
        public RequestOptions build() {
            return new RequestOptions(this);
        }
    }
}
