/*
 * Read-only view of per-request chat model settings, from the model name and sampling values to
 * tools, response format, thinking switches and extra parameters.
 */
package kd.ai.nova.core.model.chat.request;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.tool.ToolSpecification;

/**
 * Per-request model settings; every value may be null, meaning "not set".
 */
public interface ChatRequestParameters {

    String modelName();

    Double temperature();

    Double topP();

    Integer topK();

    Double frequencyPenalty();

    Double presencePenalty();

    Integer maxOutputTokens();

    List<String> stopSequences();

    /**
     * The default implementation never returns null here, but ChatRequest still checks for null
     * before reading it.
     */
    List<ToolSpecification> toolSpecifications();

    ToolChoice toolChoice();

    ResponseFormat responseFormat();

    Boolean reasoningContentAsThinking();

    Boolean enableThinking();

    Map<String, Object> additionalParameters();
}
