package kd.ai.nova.core.model;

import kd.ai.nova.core.model.output.Response;

/**
 * 用于处理流式响应的处理器
 */
public interface StreamingResponseHandler<T> {

    /**
     * 当下一个新 token 到达时调用
     */
    void onNext(String token);

    /**
     * 当完整响应生成时调用
     * <p>
     * 此方法的实现是可选的
     *
     * @param response 完整响应
     */
    default void onComplete(Response<T> response) {
    }

    /**
     * 当发生异常时调用
     *
     * @param error 发生的异常
     */
    void onError(Throwable error);
}
