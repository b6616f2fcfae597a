/*
 * Immutable ChatRequestParameters built through a self-typed builder. The constructor copies the
 * builder's lists and map into unmodifiable collections, turns absent tool specifications into an
 * empty list and keeps other unset values as null. overrideWith merges two parameter sets by
 * filling a builder from this instance and then letting each non-null value of the other replace
 * it; ChatRequest uses the builder's overrideWith step to fold separately given tool
 * specifications into its parameters. Equality and hash cover all fourteen fields.
 */
package kd.ai.nova.core.model.chat.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.core.tool.ToolSpecification;

public class DefaultChatRequestParameters implements ChatRequestParameters {

    private final String modelName;
    private final Double temperature;
    private final Double topP;
    private final Integer topK;
    private final Double frequencyPenalty;
    private final Double presencePenalty;
    private final Integer maxOutputTokens;
    private final List<String> stopSequences;
    private final List<ToolSpecification> toolSpecifications;
    private final ToolChoice toolChoice;
    private final ResponseFormat responseFormat;
    private final Boolean reasoningContentAsThinking;
    private final Boolean enableThinking;
    private final Map<String, Object> additionalParameters;

    /**
     * Protected so a subclass with an extended Builder can call it; the builder's lists and map
     * are copied here, so later changes to those collections do not reach the built object.
     */
    protected DefaultChatRequestParameters(Builder<?> builder) {
        this.modelName = builder.modelName;
        this.temperature = builder.temperature;
        this.topP = builder.topP;
        this.topK = builder.topK;
        this.frequencyPenalty = builder.frequencyPenalty;
        this.presencePenalty = builder.presencePenalty;
        this.maxOutputTokens = builder.maxOutputTokens;
        // A null list stays null, meaning no stop sequences were set, while a non-null one, even
        // an empty one, is copied and wrapped read-only.
        this.stopSequences = builder.stopSequences == null ? null
                : Collections.unmodifiableList(new ArrayList<>(builder.stopSequences));
        // Unlike stop sequences, absent tools become an empty list, so toolSpecifications() never
        // returns null; the builder's overrideWith therefore treats an empty list like null.
        this.toolSpecifications = builder.toolSpecifications == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.toolSpecifications));
        this.toolChoice = builder.toolChoice;
        this.responseFormat = builder.responseFormat;
        this.reasoningContentAsThinking = builder.reasoningContentAsThinking;
        this.enableThinking = builder.enableThinking;
        // LinkedHashMap keeps the insertion order of the extra parameters in the copy.
        this.additionalParameters = builder.additionalParameters == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(builder.additionalParameters));
    }

    @Override
    public String modelName() {
        return modelName;
    }

    @Override
    public Double temperature() {
        return temperature;
    }

    @Override
    public Double topP() {
        return topP;
    }

    @Override
    public Integer topK() {
        return topK;
    }

    @Override
    public Double frequencyPenalty() {
        return frequencyPenalty;
    }

    @Override
    public Double presencePenalty() {
        return presencePenalty;
    }

    @Override
    public Integer maxOutputTokens() {
        return maxOutputTokens;
    }

    @Override
    public List<String> stopSequences() {
        return stopSequences;
    }

    /**
     * Never null; empty when no tools are set.
     */
    @Override
    public List<ToolSpecification> toolSpecifications() {
        return toolSpecifications;
    }

    @Override
    public ToolChoice toolChoice() {
        return toolChoice;
    }

    @Override
    public ResponseFormat responseFormat() {
        return responseFormat;
    }

    @Override
    public Boolean reasoningContentAsThinking() {
        return reasoningContentAsThinking;
    }

    @Override
    public Boolean enableThinking() {
        return enableThinking;
    }

    @Override
    public Map<String, Object> additionalParameters() {
        return additionalParameters;
    }

    /**
     * A copy of these parameters in which every value set in {@code other} wins.
     */
    public DefaultChatRequestParameters overrideWith(ChatRequestParameters other) {
        // The copy starts from this instance's values, and then each non-null value of other
        // replaces its counterpart; a null other yields an equal copy. Example: this has
        // temperature 0.2 and model "m1", other has temperature 0.7 and no model, so the result
        // has 0.7 and "m1".
        return builder().overrideWith(this).overrideWith(other).build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultChatRequestParameters)) {
            return false;
        }
        DefaultChatRequestParameters that = (DefaultChatRequestParameters) o;
        // toolChoice is compared with ==, which matches two values only when they are the same
        // instance, as enum constants are.
        return Objects.equals(modelName, that.modelName) && Objects.equals(temperature, that.temperature)
                && Objects.equals(topP, that.topP) && Objects.equals(topK, that.topK)
                && Objects.equals(frequencyPenalty, that.frequencyPenalty)
                && Objects.equals(presencePenalty, that.presencePenalty)
                && Objects.equals(maxOutputTokens, that.maxOutputTokens)
                && Objects.equals(stopSequences, that.stopSequences)
                && Objects.equals(toolSpecifications, that.toolSpecifications)
                && toolChoice == that.toolChoice && Objects.equals(responseFormat, that.responseFormat)
                && Objects.equals(reasoningContentAsThinking, that.reasoningContentAsThinking)
                && Objects.equals(enableThinking, that.enableThinking)
                && Objects.equals(additionalParameters, that.additionalParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelName, temperature, topP, topK, frequencyPenalty, presencePenalty, maxOutputTokens,
                stopSequences, toolSpecifications, toolChoice, responseFormat, reasoningContentAsThinking,
                enableThinking, additionalParameters);
    }

    @Override
    public String toString() {
        return "DefaultChatRequestParameters { modelName = " + modelName + ", temperature = " + temperature
                + ", topP = " + topP + ", topK = " + topK + ", frequencyPenalty = " + frequencyPenalty
                + ", presencePenalty = " + presencePenalty + ", maxOutputTokens = " + maxOutputTokens
                + ", stopSequences = " + stopSequences + ", toolSpecifications = " + toolSpecifications
                + ", toolChoice = " + toolChoice + ", responseFormat = " + responseFormat
                + ", reasoningContentAsThinking = " + reasoningContentAsThinking
                + ", enableThinking = " + enableThinking + ", additionalParameters = " + additionalParameters + " }";
    }

    /**
     * Chained calls on the returned Builder<?> return that same builder object, so build() can
     * follow any sequence of setters.
     */
    public static Builder<?> builder() {
        return new Builder<>();
    }

    /**
     * Self-typed so that subclasses of the parameters can extend the builder.
     */
    public static class Builder<T extends Builder<T>> {

        private String modelName;
        private Double temperature;
        private Double topP;
        private Integer topK;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Integer maxOutputTokens;
        private List<String> stopSequences;
        private List<ToolSpecification> toolSpecifications;
        private ToolChoice toolChoice;
        private ResponseFormat responseFormat;
        private Boolean reasoningContentAsThinking;
        private Boolean enableThinking;
        private Map<String, Object> additionalParameters;

        /**
         * The unchecked cast holds as long as each subclass names itself as T, for example class B
         * extends Builder<B>.
         */
        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        /**
         * Copies every value that is set (non-null) in {@code parameters}; a null argument
         * changes nothing.
         */
        public T overrideWith(ChatRequestParameters parameters) {
            // Lets ChatRequest pass its possibly null parameters straight through.
            if (parameters == null) {
                return self();
            }
            // Each setter receives the incoming value when it is set and the builder's current
            // value otherwise, so unset fields never erase earlier ones.
            modelName(getOrDefault(parameters.modelName(), modelName));
            temperature(getOrDefault(parameters.temperature(), temperature));
            topP(getOrDefault(parameters.topP(), topP));
            topK(getOrDefault(parameters.topK(), topK));
            frequencyPenalty(getOrDefault(parameters.frequencyPenalty(), frequencyPenalty));
            presencePenalty(getOrDefault(parameters.presencePenalty(), presencePenalty));
            maxOutputTokens(getOrDefault(parameters.maxOutputTokens(), maxOutputTokens));
            // A non-null but empty stop list does replace the current one, since only the tools
            // get the empty check below.
            stopSequences(getOrDefault(parameters.stopSequences(), stopSequences));
            List<ToolSpecification> specs = parameters.toolSpecifications();
            // Empty tool lists count as unset because built parameters report an empty list when
            // they have no tools; without this check, merging such parameters would erase tools
            // set earlier.
            toolSpecifications(specs == null || specs.isEmpty() ? toolSpecifications : specs);
            toolChoice(getOrDefault(parameters.toolChoice(), toolChoice));
            responseFormat(getOrDefault(parameters.responseFormat(), responseFormat));
            // Boolean.FALSE is a set value, so an explicit false overrides an earlier true.
            reasoningContentAsThinking(getOrDefault(parameters.reasoningContentAsThinking(), reasoningContentAsThinking));
            enableThinking(getOrDefault(parameters.enableThinking(), enableThinking));
            // The map is taken whole rather than merged key by key: a map set on the incoming
            // parameters replaces the current map entirely.
            additionalParameters(getOrDefault(parameters.additionalParameters(), additionalParameters));
            return self();
        }

        private static <V> V getOrDefault(V value, V defaultValue) {
            return value != null ? value : defaultValue;
        }

        public T modelName(String modelName) {
            this.modelName = modelName;
            return self();
        }

        public T temperature(Double temperature) {
            this.temperature = temperature;
            return self();
        }

        public T topP(Double topP) {
            this.topP = topP;
            return self();
        }

        public T topK(Integer topK) {
            this.topK = topK;
            return self();
        }

        public T frequencyPenalty(Double frequencyPenalty) {
            this.frequencyPenalty = frequencyPenalty;
            return self();
        }

        public T presencePenalty(Double presencePenalty) {
            this.presencePenalty = presencePenalty;
            return self();
        }

        public T maxOutputTokens(Integer maxOutputTokens) {
            this.maxOutputTokens = maxOutputTokens;
            return self();
        }

        /**
         * The setters store the given reference as is and copying happens only in build, so
         * passing null clears a value.
         */
        public T stopSequences(List<String> stopSequences) {
            this.stopSequences = stopSequences;
            return self();
        }

        public T toolSpecifications(List<ToolSpecification> toolSpecifications) {
            // A null list here becomes an empty list at build time.
            this.toolSpecifications = toolSpecifications;
            return self();
        }

        public T toolChoice(ToolChoice toolChoice) {
            this.toolChoice = toolChoice;
            return self();
        }

        public T responseFormat(ResponseFormat responseFormat) {
            this.responseFormat = responseFormat;
            return self();
        }

        public T reasoningContentAsThinking(Boolean reasoningContentAsThinking) {
            this.reasoningContentAsThinking = reasoningContentAsThinking;
            return self();
        }

        public T enableThinking(Boolean enableThinking) {
            this.enableThinking = enableThinking;
            return self();
        }

        public T additionalParameters(Map<String, Object> additionalParameters) {
            this.additionalParameters = additionalParameters;
            return self();
        }

        /**
         * Each call creates a new immutable instance, so one builder can produce several parameter
         * sets, with changes made between calls.
         */
        public DefaultChatRequestParameters build() {
            return new DefaultChatRequestParameters(this);
        }
    }
}
