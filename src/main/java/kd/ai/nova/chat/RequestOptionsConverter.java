/*
 * Copies the values set on a RequestOptions into a DefaultChatRequestParameters and leaves
 * everything unset to that builder's own defaults.
 */
package kd.ai.nova.chat;

import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;

/**
 * RequestOptions 到 ChatRequestParameters 的转换器
 */
public class RequestOptionsConverter {

    /**
     * 将 RequestOptions 转换为 ChatRequestParameters
     * @param options 请求选项
     * @return ChatRequestParameters
     */
    public static ChatRequestParameters toRequestParameters(RequestOptions options) {
        // A null options object yields null rather than empty parameters, so callers must be ready
        // for a null result.
        if (options == null) {
            return null;
        }

        // Each field below is passed on only when non-null, so an unset option never overwrites a
        // builder default with null.
        DefaultChatRequestParameters.Builder<?> builder = DefaultChatRequestParameters.builder();

        if (options.getModel() != null) {
            builder.modelName(options.getModel());
        }
        if (options.getTemperature() != null) {
            builder.temperature(options.getTemperature());
        }
        if (options.getTopP() != null) {
            builder.topP(options.getTopP());
        }
        if (options.getTopK() != null) {
            builder.topK(options.getTopK());
        }
        if (options.getMaxTokens() != null) {
            // The option called maxTokens here becomes the parameter named maxOutputTokens.
            builder.maxOutputTokens(options.getMaxTokens());
        }
        if (options.getStopSequences() != null) {
            builder.stopSequences(options.getStopSequences());
        }
        if (options.getToolChoice() != null) {
            builder.toolChoice(options.getToolChoice());
        }
        if (options.getResponseFormat() != null) {
            builder.responseFormat(options.getResponseFormat());
        }
        if (options.getReasoningContentAsThinking() != null) {
            builder.reasoningContentAsThinking(options.getReasoningContentAsThinking());
        }
        if (options.getEnableThinking() != null) {
            builder.enableThinking(options.getEnableThinking());
        }
        // An empty map is treated like a missing one and leaves the builder's additional
        // parameters untouched.
        if (options.getAdditionalParameters() != null && !options.getAdditionalParameters().isEmpty()) {
            builder.additionalParameters(options.getAdditionalParameters());
        }

        return builder.build();
    }
}
