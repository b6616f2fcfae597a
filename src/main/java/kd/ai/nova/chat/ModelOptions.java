/*
 * Holds, in final fields, the endpoint, credentials and sampling settings for one chat model, and
 * assembles them through the nested Builder. The Builder starts from fixed defaults. Each setter
 * overwrites one value and returns the same Builder for chaining. build() hands the whole Builder
 * to the constructor after checking the three required fields. copy() derives a new set from this
 * one: it takes sampling values from a parameter map where present and keeps the endpoint,
 * credentials, model, headers, timeouts, retries and metadata of this instance.
 */
package kd.ai.nova.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelOptions {
    private final ModelStyle modelStyle;
    private final String baseUrl;

    private final String apiKey;
    private final String model;
    private final Double temperature;
    private final Double topP;
    private final Integer maxTokens;
    private final Double presencePenalty;
    private final Double frequencyPenalty;

    private final Long connectTimeoutMillis;
    private final Long timeoutMillis;
    private final Integer maxRetries;

    /**
     * Extra headers are kept in insertion order, because the Builder supplies a LinkedHashMap.
     */
    private final Map<String,String> customHeaders;

    private final Map<String, String> metadata;

    /**
     * Takes each Builder value as is, including the Builder's own header and metadata map objects
     * rather than new maps.
     */
    protected ModelOptions(Builder builder) {
        this.modelStyle = builder.modelStyle;
        this.baseUrl = builder.baseUrl;
        this.apiKey = builder.apiKey;
        this.model = builder.model;
        this.temperature = builder.temperature;
        this.topP = builder.topP;
        this.maxTokens = builder.maxTokens;
        this.presencePenalty = builder.presencePenalty;
        this.frequencyPenalty = builder.frequencyPenalty;
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.timeoutMillis = builder.timeoutMillis;
        this.maxRetries = builder.maxRetries;
        this.customHeaders = builder.customHeaders;
        this.metadata = builder.metadata;
    }

    public ModelStyle getModelStyle() {
        return modelStyle;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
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

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Double getPresencePenalty() {
        return presencePenalty;
    }

    public Double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    public Long getTimeoutMillis() {
        return timeoutMillis;
    }

    public Long getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder{

       /**
        * These defaults apply when a setter is not called: OpenAI style, temperature 0.7, topP
        * 1.0, 4096 max tokens, zero penalties, 5000 ms to connect, 60000 ms overall and 3 retries.
        * baseUrl, apiKey and model have no default and must be set before build().
        */
       private ModelStyle modelStyle = ModelStyle.OPENAI;
       private String baseUrl;
        private String apiKey;
       private String model;
       private Double temperature = 0.7;
       private Double topP = 1.0;
       private Integer maxTokens = 4096;
       private Double presencePenalty = 0.0;
       private Double frequencyPenalty = 0.0;
        private Long connectTimeoutMillis = 5000L;
        private Long timeoutMillis = 60000L;
        private Integer maxRetries = 3;
        private Map<String, String> customHeaders = new LinkedHashMap<>();
        private Map<String, String> metadata = new LinkedHashMap<>();

        public Builder modelStyle(ModelStyle modelStyle){
            this.modelStyle = modelStyle;
            return this;
        }

        public Builder baseUrl(String baseUrl){
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey){
            this.apiKey = apiKey;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder temperature(Double temperature){
            this.temperature = temperature;
            return this;
        }

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder maxTokens(Integer maxTokens){
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder presencePenalty(Double presencePenalty){
            this.presencePenalty = presencePenalty;
            return this;
        }

        public Builder frequencyPenalty(Double frequencyPenalty){
            this.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public Builder timeout(Long timeoutMillis){
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder connectTimeout(Long connectTimeoutMillis){
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        public Builder maxRetries(Integer maxRetries){
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Adds or replaces one header. Calling it again with the same key keeps that header's
         * first position in the LinkedHashMap but takes the new value.
         */
        public Builder setCustomHeader(String key, String value){
            this.customHeaders.put(key, value);
            return this;
        }

        /**
         * Merges the given map into the headers already set instead of replacing them, so for a
         * shared key the argument's value wins. A null map makes putAll throw.
         */
        public Builder setCustomHeaders(Map<String, String> customHeaders){
            this.customHeaders.putAll(customHeaders);
            return this;
        }

        /**
         * Metadata follows the same add-or-replace and merge rules as the header setters.
         */
        public Builder setMetadata(String key, String value){
            this.metadata.put(key, value);
            return this;
        }

        public Builder setMetadata(Map<String, String> metadata){
            this.metadata.putAll(metadata);
            return this;
        }

        /**
         * Only null is rejected here, so an empty baseUrl, apiKey or model passes the check and is
         * stored.
         */
        public ModelOptions build() {
            //非空验证
            if (baseUrl != null && apiKey != null && model != null){
                return new ModelOptions(this);
            }
            throw new IllegalStateException("baseUrl, apiKey and model must be set");
        }
    }

    /**
     * Each sampling value comes from completionParams when its exact camelCase key is present,
     * otherwise from this instance. The value is turned into text and parsed, so both numbers and
     * numeric strings work. For example, {"temperature": "0.2", "maxTokens": 1024} gives
     * temperature 0.2 and maxTokens 1024, while topP and the penalties stay as they are. A
     * non-numeric string, a decimal such as 1024.5 for maxTokens, or a key mapped to null throws.
     * The result passes through build() again with this instance's baseUrl, apiKey and model.
     */
    public ModelOptions copy(Map<String, Object> completionParams) {
        return ModelOptions.builder()
                .modelStyle(this.modelStyle)
                .setCustomHeaders(this.customHeaders)
                .model(this.model)
                .baseUrl(this.baseUrl)
                .apiKey(this.apiKey)
                .frequencyPenalty(Double.parseDouble(completionParams.getOrDefault("frequencyPenalty", this.frequencyPenalty).toString()))
                .presencePenalty(Double.parseDouble(completionParams.getOrDefault("presencePenalty", this.presencePenalty).toString()))
                .temperature(Double.parseDouble(completionParams.getOrDefault("temperature", this.temperature).toString()))
                .topP(Double.parseDouble(completionParams.getOrDefault("topP", this.topP).toString()))
                .maxTokens(Integer.parseInt(completionParams.getOrDefault("maxTokens", this.maxTokens).toString()))
                .connectTimeout(this.connectTimeoutMillis)
                .timeout(this.timeoutMillis)
                .maxRetries(this.maxRetries)
                .setMetadata(this.metadata)
                .build();
    }
}
