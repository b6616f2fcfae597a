/*
 * Keeps each conversation's messages and its summary in two separate ConcurrentHashMaps keyed by
 * conversationId; nothing is persisted. Message reads and appends go through computeIfAbsent, so
 * merely reading a conversation creates an empty entry for it. getTotalMessageCount uses get
 * instead and reports 0 without creating an entry. The lists it creates are copy-on-write, so
 * messages added to one conversation from several threads are all kept, and reads never fail.
 */
package kd.ai.nova.core.store.memory.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.util.Jdk8Compatible;

public class InMemoryChatMemoryStore implements ChatMemoryStore {

    private final Map<Object, List<ChatMessage>> messagesByMemoryId = new ConcurrentHashMap<>();

    @Override
    public List<ChatMessage> getMessages(Object conversationId) {
        // Returns the stored list object itself, so changes the caller makes to it change the
        // store's contents.
        return messagesByMemoryId.computeIfAbsent(conversationId, ignored -> new CopyOnWriteArrayList<>());
    }

    @Override
    public List<ChatMessage> getMessages(Object conversationId, int size) {
        List<ChatMessage> chatMessages = messagesByMemoryId.computeIfAbsent(conversationId, ignored -> new CopyOnWriteArrayList<>());
        // A size of zero or less, or an empty history, yields an empty list from
        // Jdk8Compatible.List.of.
        if (size > 0 && !chatMessages.isEmpty()) {
            // Keeps the last size messages in a new list. With 5 messages and size 2, startIdx is
            // 3 and messages 4 and 5 are returned; with size 10, startIdx is 0 and all 5 are
            // returned.
            int startIdx = Math.max(0, chatMessages.size() - size);
            return chatMessages.stream().skip(startIdx).collect(Collectors.toList());
        } else {
            return Jdk8Compatible.List.of();
        }
    }

    @Override
    public void updateMessages(Object conversationId, List<ChatMessage> messages) {
        // Stores the caller's list object itself, replacing any existing one, so later appends go
        // into that object. A null conversationId or list throws NullPointerException, because
        // ConcurrentHashMap forbids null keys and values.
        messagesByMemoryId.put(conversationId, messages);
    }

    @Override
    public void deleteMessages(Object conversationId) {
        // Removes only the messages; a summary stored for the same conversation stays until
        // deleteSummary is called.
        messagesByMemoryId.remove(conversationId);
    }

    @Override
    public void addMessage(Object conversationId, ChatMessage message) {
        messagesByMemoryId.computeIfAbsent(conversationId, ignored -> new CopyOnWriteArrayList<>())
                .add(message);
    }

    @Override
    public void addMessages(Object conversationId, List<ChatMessage> messages) {
        messagesByMemoryId.computeIfAbsent(conversationId, ignored -> new CopyOnWriteArrayList<>())
                .addAll(messages);
    }

    // Summary storage support
    private final Map<Object, String> summaryByMemoryId = new ConcurrentHashMap<>();

    @Override
    public String getSummary(Object conversationId) {
        return summaryByMemoryId.get(conversationId);
    }

    @Override
    public void saveSummary(Object conversationId, String summary) {
        // A null summary or conversationId throws NullPointerException from the ConcurrentHashMap.
        summaryByMemoryId.put(conversationId, summary);
    }

    @Override
    public void deleteSummary(Object conversationId) {
        summaryByMemoryId.remove(conversationId);
    }

    @Override
    public int getTotalMessageCount(Object conversationId) {
        // In-memory store doesn't archive messages, so total equals current size
        List<ChatMessage> messages = messagesByMemoryId.get(conversationId);
        // A conversation that was never touched reports 0, and no entry is created for it.
        return messages != null ? messages.size() : 0;
    }
}
