package kd.ai.nova.rag.content.aggregator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.ai.nova.rag.content.Content;
import kd.ai.nova.rag.query.Query;

/**
 * 表示一个根据 {@link Query} 聚合来自多个 {@link ContentRetriever} 的 {@link Content} 的组件。
 *
 * @see ContentRetriever
 */
public interface ContentAggregator {

    /**
     * 根据给定的 {@link Query} 聚合来自多个 {@link ContentRetriever} 的 {@link Content}。
     *
     * @param queryToContents {@link Map}，其中 key 为 query {@link Query}，value 为 {@link ContentRetriever}
     * 【的结果列表】。每个 {@link ContentRetriever} 的结果应置于 {@link Content} 列表中，并按相关性（从最相关到最不相关）降序排序。{@link ContentRetriever} 的响应顺序无关紧要。
     *
     * @return 聚合后的 {@link Content} 列表。
     */
    List<Content> aggregate(Map<Query, Collection<List<Content>>> queryToContents);
}
