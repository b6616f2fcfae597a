/*
 * Checks that the default transformer returns exactly one query, equal to the one given;
 * List.copyOf lets any returned collection be compared with a list.
 */
package kd.ai.nova.rag.query.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.rag.query.Query;

class DefaultQueryTransformerTest {

    @Test
    void returnsTheQueryUnchanged() {
        Query query = Query.from("what is nova?", Map.of("conversationId", "c1"));
        assertEquals(List.of(query), List.copyOf(new DefaultQueryTransformer().transform(query)));
    }
}
