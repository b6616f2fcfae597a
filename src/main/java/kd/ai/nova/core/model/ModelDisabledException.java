/*
 * Unchecked exception carrying only a message, signalling that a requested model is disabled.
 */
package kd.ai.nova.core.model;

/**
 * 请求的模型被禁用时抛出的异常
 */
public class ModelDisabledException extends RuntimeException {

    /**
     * {@link ModelDisabledException} 的构造函数。
     * @param message 异常消息
     */
    public ModelDisabledException(String message) {
        super(message);
    }

}
