package kd.ai.nova.core.store.embedding.inmemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.core.store.embedding.EmbeddingSearchRequestOptions;

/**
 * Keeps embeddings, each with an optional embedded object (usually a {@link TextSegment}), in
 * memory and finds the nearest ones by cosine similarity. Scores are the similarity mapped to
 * [0, 1] as {@code (cos + 1) / 2}.
 */
public class InMemoryEmbeddingStore<T> {

    private final Map<String, Entry<T>> entries = new ConcurrentHashMap<>();

    public String add(Embedding embedding) {
        return add(embedding, null);
    }

    public String add(Embedding embedding, T embedded) {
        String id = UUID.randomUUID().toString();
        add(id, embedding, embedded);
        return id;
    }

    public void add(String id, Embedding embedding, T embedded) {
        entries.put(id, new Entry<>(id, embedding, embedded));
    }

    public void remove(String id) {
        entries.remove(id);
    }

    /**
     * The entries scoring at least minScore and passing the filter (tested on a text segment's
     * metadata, else on the embedded object), best first, at most maxResults of them.
     */
    public List<Entry<T>> search(Embedding reference, EmbeddingSearchRequestOptions options) {
        List<Entry<T>> matches = new ArrayList<>();
        for (Entry<T> entry : entries.values()) {
            Object filtered = entry.embedded instanceof TextSegment ? ((TextSegment) entry.embedded).metadata() : entry.embedded;
            if (options.filter() != null && !options.filter().test(filtered)) {
                continue;
            }
            double score = (cosine(reference.vector(), entry.embedding.vector()) + 1) / 2;
            if (score >= options.minScore()) {
                matches.add(new Entry<>(entry.id, entry.embedding, entry.embedded, score));
            }
        }
        matches.sort(Comparator.comparingDouble((Entry<T> e) -> e.score).reversed());
        return matches.size() > options.maxResults() ? new ArrayList<>(matches.subList(0, options.maxResults())) : matches;
    }

    private static double cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Embedding dimensions differ: " + a.length + " and " + b.length);
        }
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / (Math.sqrt(normA) * Math.sqrt(normB));
    }

    /**
     * A stored entry; its score is set only on search results.
     */
    public static class Entry<T> {

        private final String id;
        private final Embedding embedding;
        private final T embedded;
        private final double score;

        Entry(String id, Embedding embedding, T embedded) {
            this(id, embedding, embedded, 0);
        }

        Entry(String id, Embedding embedding, T embedded, double score) {
            this.id = id;
            this.embedding = embedding;
            this.embedded = embedded;
            this.score = score;
        }

        public String id() {
            return id;
        }

        public Embedding embedding() {
            return embedding;
        }

        public T embedded() {
            return embedded;
        }

        public double score() {
            return score;
        }
    }
}
