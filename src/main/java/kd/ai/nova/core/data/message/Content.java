/*
 * Content contract whose only member reports the content's ContentType.
 */
package kd.ai.nova.core.data.message;

public interface Content {

    ContentType type();

}
