package kd.ai.nova.rag.content.retriever;

import java.util.List;

import kd.ai.nova.rag.content.Content;
import kd.ai.nova.rag.query.Query;

/**
 * 表示从各种来源检索 {@link Content} 的组件，例如：
 * <ul>
 * <li>网络搜索</li>
 * <li>关系数据库</li>
 * <li>搜索引擎</li>
 * <li>知识图</li>
 * <li>向量（嵌入）存储区</li>
 * </ul>
 *
 * @see DefaultRetrievalAugmentor
 * @see EmbeddingStoreContentRetriever
 */
public interface ContentRetriever {

    /**
     * 根据给定查询从某些基础数据源检索相关内容。
     * <p>
     * 可以选择在查询的任何字段中传递其他参数。例如，{@code EmbeddingStoreContentRetriever} 支持在 {@link Query#metadata} 中传递动态过滤器
     * （具体请参阅 {@code EmbeddingStoreContentRetriever#filter} 的 JavaDoc）。
     *
     * @param query 执行搜索的查询。
     * @return 根据查询检索到的 {@link Content} 对象列表。
     */
    List<Content> retrieve(Query query);
}
