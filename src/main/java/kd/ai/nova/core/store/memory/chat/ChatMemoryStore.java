/*
 * Per-conversation storage of chat messages, keyed by an arbitrary conversationId object, with
 * optional summary storage. The summary and count methods have defaults, so an implementation that
 * only supplies the message operations still works. Such a store reports no summary, rejects
 * saveSummary, ignores deleteSummary and counts by loading the full message list.
 */
package kd.ai.nova.core.store.memory.chat;

import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;

public interface ChatMemoryStore {

    List<ChatMessage> getMessages(Object conversationId);

    List<ChatMessage> getMessages(Object conversationId, int size);

    void updateMessages(Object conversationId, List<ChatMessage> messages);

    void deleteMessages(Object conversationId);

    void addMessage(Object conversationId, ChatMessage message);

    /**
     * Add multiple messages to storage.
     *
     * @param conversationId the conversation ID
     * @param messages       list of messages to add
     */
    void addMessages(Object conversationId, List<ChatMessage> messages);

    /**
     * By default this always returns null, so callers must treat null as meaning that no summary
     * is stored.
     */
    default String getSummary(Object conversationId) {
        return null;
    }

    /**
     * Save summary to storage.
     * If the store doesn't support summary storage, throws UnsupportedOperationException.
     *
     * @param conversationId the conversation identifier
     * @param summary        the summary text to save
     */
    default void saveSummary(Object conversationId, String summary) {
        // Callers that save summaries must be ready for this exception from stores that keep only
        // messages.
        throw new UnsupportedOperationException("Summary storage not supported");
    }

    /**
     * Delete stored summary.
     * If the store doesn't support summary storage, this is a no-op.
     * Default implementation does nothing.
     *
     * @param conversationId the conversation identifier
     */
    default void deleteSummary(Object conversationId) {
    }

    /**
     * Get total message count for statistics.
     * If the store doesn't support this, returns the size of message list.
     *
     * @param conversationId the conversation identifier
     * @return total number of messages stored
     */
    default int getTotalMessageCount(Object conversationId) {
        // Costs a full getMessages read just to count; a store can override this to count without
        // loading the messages.
        return getMessages(conversationId).size();
    }
}
