/*
 * Conversation history contract: add one or many messages, read them back, and clear the history.
 */
package kd.ai.nova.core.memory;

import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;

/**
 * A chat memory is an entity responsible for managing a chat history — insertion and eviction of {@link ChatMessage}s.
 */
public interface ChatMemory {

    /**
     * 添加指定的消息到chat memory中。
     *
     * @param message 待添加的消息
     */
    void add(ChatMessage message);

    /**
     * 添加指定的所有消息到chat memory中。
     *
     * @param messages 待添加的消息列表
     */
    void add(List<ChatMessage> messages);

    /**
     * ConversationChatMemory passes its maxMessages value to the store as the read limit.
     */
    List<ChatMessage> messages();

    /**
     * 清理 chat memory.
     */
    void clear();
}
