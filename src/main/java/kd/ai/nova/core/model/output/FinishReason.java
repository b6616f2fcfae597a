/*
 * Lists why a model stopped generating, from a normal stop to other causes.
 */
package kd.ai.nova.core.model.output;

/**
 * 结束原因枚举
 */
public enum FinishReason {

    /**
     * 正常停止
     */
    STOP,

    /**
     *  长度限制
     */
    LENGTH,

    TOOL_EXECUTION,

    CONTENT_FILTER,

    /**
     * 其他原因
     */
    OTHER
}
