/*
 * Extends chat memory with a summary stored next to the raw messages. The summary keeps the number
 * of messages it covers. Implementations also report the conversation's total message count.
 * Saving or clearing a summary leaves the messages untouched. SUMMARY_TYPE is the marker
 * implementations can use to recognise stored summary data.
 */
package kd.ai.nova.core.memory;

/**
 * 摘要感知的会话记忆接口
 * <p>
 * 扩展基本的 ChatMemory 接口，添加摘要支持。
 * 实现此接口的记忆实现可以存储和检索会话摘要，
 * 与原始消息一起管理，不影响现有功能。
 * </p>
 *
 */
public interface SummaryAwareChatMemory extends ChatMemory {

    /**
     * 摘要数据的类型标识符
     */
    String SUMMARY_TYPE = "SUMMARY";

    /**
     * 获取当前会话的摘要
     * <p>
     * 检索存储在记忆中的会话摘要。
     * 如果没有摘要存在，则返回 null。
     * </p>
     *
     * @return 摘要内容，若不存在则返回 null
     */
    String getSummary();

    /**
     * 获取已摘要的消息计数
     * <p>
     * 返回在生成当前摘要时被摘要的消息数量。
     * 如果没有摘要存在，则返回 0。
     * </p>
     *
     * @return 已摘要的消息数量
     */
    int getSummarizedMessageCount();

    /**
     * 保存摘要
     * <p>
     * 存储摘要字符串和其计数。原始消息不会被删除。
     * </p>
     *
     * @param summary          摘要内容
     * @param summarizedCount  被摘要覆盖的消息数量
     */
    void saveSummary(String summary, int summarizedCount);

    /**
     * 保存摘要并使用默认计数
     * <p>
     * 便捷方法，用于保存摘要而不指定计数。
     * 默认使用计数为 0。
     * </p>
     *
     * @param summary 摘要内容
     */
    default void saveSummary(String summary) {
        // Delegates with count 0, so a later getSummarizedMessageCount returns the same 0 as when
        // no summary exists.
        saveSummary(summary, 0);
    }

    /**
     * 清除当前会话的摘要
     * <p>
     * 从记忆中删除存储的会话摘要。原始消息保持不变。
     * </p>
     */
    void clearSummary();


    /**
     * 获取会话的总消息计数
     * <p>
     * 返回当前会话中所有消息的总数。
     * </p>
     *
     * @return 会话中的总消息数量
     */
    int getTotalMessageCount();
}
