package kd.ai.nova.core.store.embedding.filter;

/**
 * A condition on the metadata of stored entries. Implementations are values: they define
 * equals, hashCode and toString.
 */
public interface Filter {
}
