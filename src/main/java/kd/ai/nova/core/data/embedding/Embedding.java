/*
 * Wraps an embedding's float vector and compares embeddings element by element.
 */
package kd.ai.nova.core.data.embedding;

import java.util.Arrays;

/**
 * An embedding vector.
 */
public class Embedding {

    private final float[] vector;

    public Embedding(float[] vector) {
        // Keeps the caller's array rather than a copy, so writes to it or to vector() change this
        // embedding and its hash.
        this.vector = vector;
    }

    public static Embedding from(float[] vector) {
        return new Embedding(vector);
    }

    public float[] vector() {
        return vector;
    }

    public int dimension() {
        // A null vector throws NullPointerException here.
        return vector.length;
    }

    @Override
    public boolean equals(Object o) {
        // Two null vectors count as equal.
        return o instanceof Embedding && Arrays.equals(vector, ((Embedding) o).vector);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(vector);
    }

    @Override
    public String toString() {
        return "Embedding { vector = " + Arrays.toString(vector) + " }";
    }
}
