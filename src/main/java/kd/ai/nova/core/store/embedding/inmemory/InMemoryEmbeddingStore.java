package kd.ai.nova.core.store.embedding.inmemory;

/**
 * An embedding store held in memory, the type an {@link InMemoryEmbeddingStoreJsonCodec} reads and
 * writes; nothing in the library fills or searches one.
 *
 * @param <T> the type of the embedded objects
 */
public class InMemoryEmbeddingStore<T> {
}
