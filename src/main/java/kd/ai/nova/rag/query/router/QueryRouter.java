package kd.ai.nova.rag.query.router;

import java.util.Collection;

import kd.ai.nova.rag.content.retriever.ContentRetriever;
import kd.ai.nova.rag.query.Query;

/**
 * 表示将 {@link Query} 路由到适当 {@link ContentRetriever} 的组件。当适用多个 {@link ContentRetriever} 时，可以为每个 {@link ContentRetriever} 并发执行查询。
 *
 * @see ContentRetriever
 * @see DefaultQueryRouter
 */
public interface QueryRouter {

    /**
     * 路由给定的 {@link Query}。
     *
     * @param query {@link Query}
     * @return {@link ContentRetriever}s 列表。可以为返回的 {@link ContentRetriever}s 列表中的每个 {@link Query} 并发执行多个 {@link ContentRetriever}s。
     */
    Collection<ContentRetriever> route(Query query);
}
