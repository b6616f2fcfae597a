package kd.ai.nova.core.spi.model.embedding;

import kd.ai.nova.core.model.embedding.EmbeddingModel;
import kd.ai.nova.util.Internal;

/**
 * Factory interface for creating embedding models.
 * <p>
 * This factory is used to create embedding model instances, which are responsible
 * for converting text into vector representations (embeddings) that can be
 * used for semantic similarity search and retrieval-augmented generation.
 */
@Internal
public interface EmbeddingModelFactory {

    /**
     * Creates a new embedding model instance.
     *
     * @return A configured embedding model
     */
    EmbeddingModel create();
}
