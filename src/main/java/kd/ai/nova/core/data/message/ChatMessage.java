/*
 * Chat message contract; its type and text both serialize as JSON properties.
 */
package kd.ai.nova.core.data.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface ChatMessage {

    @JsonProperty
    ChatMessageType type();

    @JsonProperty
    String text();

}
