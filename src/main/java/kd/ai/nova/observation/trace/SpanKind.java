/*
 * Span classification; NovaTraceLoggingHandler itself assigns only INTERNAL and CLIENT.
 */
package kd.ai.nova.observation.trace;

/**
 * Span 种类。
 */
public enum SpanKind {
    INTERNAL,
    CLIENT,
    SERVER,
    PRODUCER,
    CONSUMER;
}
