package kd.ai.nova.observation.trace;

/**
 * Span Type - Standardized application types of Spans.
 */
public enum SpanType {
    /** Unspecified */
    UNSPECIFIED,

    /** Loop */
    LOOP,

    /** Advisor */
    ADVISOR,

    /** Chat Model Call */
    CHAT_MODEL,

    /** Tool Invocation */
    TOOL_CALL,

    /** HTTP Request */
    HTTP,

    /** Embedding */
    EMBEDDING,

    /** Agent */
    AGENT,

    /** Graph */
    GRAPH,

    /** Skill Execution */
    SKILL,

    /** Workflow */
    WORKFLOW
}
