/*
 * Experimental enum of chat model capabilities; its single constant marks JSON-schema response
 * format.
 */
package kd.ai.nova.core.model.chat;

import kd.ai.nova.util.Experimental;

/**
 * Represents capabilities of {@link ChatModel}s
 */
@Experimental
public enum Capability {

    RESPONSE_FORMAT_JSON_SCHEMA
}
