/*
 * Checks the defaults and range checks of EmbeddingSearchRequestOptions built through its builder:
 * 3 results, a minimum score of 0.0 and no filter by default, maxResults of at least 1, and
 * minScore from 0.0 to 1.0 inclusive.
 */
package kd.ai.nova.core.store.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.store.embedding.filter.Filter;

class EmbeddingSearchRequestOptionsTest {

    @Test
    void appliesDefaultsAndValidatesRanges() {
        EmbeddingSearchRequestOptions defaults = EmbeddingSearchRequestOptions.builder().build();
        assertEquals(3, defaults.maxResults());
        assertEquals(0.0, defaults.minScore());
        assertNull(defaults.filter());

        Filter filter = new Filter() { };
        EmbeddingSearchRequestOptions options = EmbeddingSearchRequestOptions.builder().maxResults(10).minScore(1.0).filter(filter).build();
        // The builder's result equals the same values passed to the constructor.
        assertEquals(new EmbeddingSearchRequestOptions(10, 1.0, filter), options);

        assertThrows(IllegalArgumentException.class, () -> EmbeddingSearchRequestOptions.builder().maxResults(0).build());
        // 1.0 is accepted above, while -0.1 and 1.01 are rejected, so both ends of the range are
        // inclusive.
        assertThrows(IllegalArgumentException.class, () -> EmbeddingSearchRequestOptions.builder().minScore(-0.1).build());
        assertThrows(IllegalArgumentException.class, () -> EmbeddingSearchRequestOptions.builder().minScore(1.01).build());
    }
}
