/*
 * Kinds of user message content; the codec tags content by name.
 */
package kd.ai.nova.core.data.message;

public enum ContentType {

    TEXT,

    IMAGE,

    PDF
}
