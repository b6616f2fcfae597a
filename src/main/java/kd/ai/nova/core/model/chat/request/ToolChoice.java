package kd.ai.nova.core.model.chat.request;

import kd.ai.nova.util.Experimental;

/**
 * This type defines if a tool should be called by the LLM.
 */
@Experimental
public enum ToolChoice {

    /**
     * The LLM must not call any tool.
     */
    NONE,
    /**
     * The LLM can autonomously decide whether to call one or none of the tools.
     */
    AUTO,
    /**
     * The LLM must call one of the provided tools.
     */
    REQUIRED
}
