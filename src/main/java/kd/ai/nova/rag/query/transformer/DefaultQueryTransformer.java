/*
 * Passes a query through unchanged by wrapping it as the only element of a one-item collection.
 */
package kd.ai.nova.rag.query.transformer;

import java.util.Collection;
import java.util.Collections;

import kd.ai.nova.rag.query.Query;

/**
 * 返回未经修改的原始 {@link Query} 的默认 {@link QueryTransformer} 实现。
 */
public class DefaultQueryTransformer implements QueryTransformer {

    @Override
    public Collection<Query> transform(Query query) {
        return Collections.singletonList(query);
    }
}
