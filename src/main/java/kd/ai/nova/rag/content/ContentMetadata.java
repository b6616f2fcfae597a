package kd.ai.nova.rag.content;

/**
 * 表示用于RAG元数据供不同的组件使用。
 * <p>
 * 这些值意为只读，将由内置（默认）组件填充。用户可自行填写。
 */
public enum ContentMetadata {

    /** 内容的相关向量距离（相似度）分数（无量纲）。（值越高越相关）。通常由{@link ContentRetriever}组件填写 */
    SCORE,
    /** 经过重新排序的相似度分数（无量纲）（如Cohere的重新排序分数）。（值越高越相关）。通常由内容重新评分/过滤组件（例如{@link ReRankingContentAggregator}）填写 */
    RERANKED_SCORE,
    /** 表示内容起源的嵌入（文档）的ID。由{@link ContentRetriever}填写 */
    EMBEDDING_ID
}
