package kd.ai.nova.rag;

/**
 * RAG（检索增强生成）的入口点。负责使用相关内容增强 UserMessage，以帮助 LLM 生成所需的回答。
 * 内容可能来自用户查询之外的各种数据源，例如：
 * <ul>
 * <li>网络搜索</li>
 * <li>关系数据库</li>
 * <li>搜索引擎</li>
 * <li>知识图谱</li>
 * <li>内容（向量）数据库</li>
 * </ul>
 * <b>DefaultRetrievalAugmentor</b> 是 <b>RetrievalAugmentor</b> 的默认实现。
 *
 * @see DefaultRetrievalAugmentor
 */
public interface RetrievalAugmentor {

    /**
     * 使用从一个或多个数据源检索到的相关 {@link Content} 来增强用户消息。
     *
     * @param request {@link AugmentationRequest} 实例，包含原始 {@link UserMessage} 和其他额外的上下文信息
     * @return {@link AugmentationResult} 实例，包含原始 {@link UserMessage} 和相关的 {@link Content}
     */
    AugmentationResult augment(AugmentationRequest request);
}
