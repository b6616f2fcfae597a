/*
 * Declares text embedding as one batch method, embedAll, with embed(String) built on it by
 * wrapping the text in a one-segment list.
 */
package kd.ai.nova.core.model.embedding;

import java.util.Collections;
import java.util.List;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.core.model.output.Response;

/**
 * Turns text into embedding vectors.
 */
public interface EmbeddingModel {

    Response<List<Embedding>> embedAll(List<TextSegment> textSegments);

    default Response<Embedding> embed(String text) {
        Response<List<Embedding>> response = embedAll(Collections.singletonList(TextSegment.from(text)));
        // Takes the first embedding of the batch result and carries over the batch's token usage
        // and finish reason.
        return new Response<>(response.content().get(0), response.tokenUsage(), response.finishReason());
    }
}
