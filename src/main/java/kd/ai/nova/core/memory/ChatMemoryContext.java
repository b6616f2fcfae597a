package kd.ai.nova.core.memory;

import java.util.function.Supplier;

/**
 * The conversation id of the current thread, read by the chat memories. Set it before using a
 * memory on a thread and clear it afterwards; work moved to another thread must set it there too.
 */
public final class ChatMemoryContext {

    private static final ThreadLocal<String> CONVERSATION_ID = new ThreadLocal<>();

    private ChatMemoryContext() {
    }

    public static String getConversationId() {
        return CONVERSATION_ID.get();
    }

    public static void setConversationId(String conversationId) {
        CONVERSATION_ID.set(conversationId);
    }

    public static void clear() {
        CONVERSATION_ID.remove();
    }

    /**
     * Runs the work with the conversation id set, then restores what the thread had before.
     */
    public static <T> T withConversationId(String conversationId, Supplier<T> work) {
        String previous = CONVERSATION_ID.get();
        CONVERSATION_ID.set(conversationId);
        try {
            return work.get();
        } finally {
            if (previous == null) {
                CONVERSATION_ID.remove();
            } else {
                CONVERSATION_ID.set(previous);
            }
        }
    }
}
