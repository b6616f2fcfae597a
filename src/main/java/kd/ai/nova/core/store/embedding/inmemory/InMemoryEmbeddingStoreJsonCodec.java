package kd.ai.nova.core.store.embedding.inmemory;

import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.util.Internal;

/**
 * The {@link InMemoryEmbeddingStoreJsonCodec} interface defines a contract for converting an instance of
 * {@link InMemoryEmbeddingStore} to a JSON string and vice versa.
 */
@Internal
public interface InMemoryEmbeddingStoreJsonCodec {

    /**
     * Convert the specified {@link InMemoryEmbeddingStore} to a JSON string.
     *
     * @param store The {@link InMemoryEmbeddingStore} to convert to JSON.
     * @return The JSON string representation of the {@link InMemoryEmbeddingStore}.
     */
    String toJson(InMemoryEmbeddingStore<?> store);

    /**
     * Convert a JSON string to a {@link InMemoryEmbeddingStore}.
     *
     * @param json The JSON string representation of a {@link InMemoryEmbeddingStore}.
     * @return The {@link InMemoryEmbeddingStore} represented by the JSON string.
     */
    InMemoryEmbeddingStore<TextSegment> fromJson(String json);
}
