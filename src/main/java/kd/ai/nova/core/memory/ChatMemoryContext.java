package kd.ai.nova.core.memory;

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
}
