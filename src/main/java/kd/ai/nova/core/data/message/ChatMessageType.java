/*
 * Kinds of chat message; the JSON codec writes and reads them by name.
 */
package kd.ai.nova.core.data.message;

public enum ChatMessageType {

    SYSTEM,

    USER,

    AI,

    TOOL_EXECUTION_RESULT,

    TOOL_RESPONSE
}
