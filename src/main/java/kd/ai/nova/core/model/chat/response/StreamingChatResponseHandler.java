package kd.ai.nova.core.model.chat.response;

/**
 * 流式回答需要handle类
 *
 */
public interface StreamingChatResponseHandler {

    /**
     * 处理部分响应
     *
     * @param partialResponse 模型回答
     * @param messageId 消息ID
     * @param isLast 是否为最后一条消息
     */
    void onPartialResponse(String partialResponse, String messageId, boolean isLast);

    /**
     * 处理完整响应
     *
     * @param completeResponse 完整响应
     */
    void onCompleteResponse(ChatResponse completeResponse);

    /**
     * 处理错误
     *
     * @param error 错误信息
     */
    void onError(Throwable error);
}
