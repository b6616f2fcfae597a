package kd.ai.nova.rag.query.transformer;

import java.util.Collection;

import kd.ai.nova.rag.query.Query;

/**
 * 表示对 {@link Query}（转换）的一个或多个变体进行转换的组件，旨在：
 * <ul>
 * <li>提高检索的质量</li>
 * <li>调整查询格式以适用于底层 {@link ContentRetriever}</li>
 * </ul>
 * <p>
 * 【一个转换操作】可追溯至单个 {@link Query}。
 *
 * @see DefaultQueryTransformer
 * @see CompressingQueryTransformer
 * @see ExpandingQueryTransformer
 */
public interface QueryTransformer {

    /**
     * 转换给定的 {@link Query}。
     *
     * @param query 待转换的 {@link Query}
     * @return 转换后的 {@link Query} 列表。
     */
    Collection<Query> transform(Query query);
}
