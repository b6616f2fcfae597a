/*
 * Checks that ConversationChatMemory keys messages and summaries by the conversation id currently
 * set in ChatMemoryContext, so one memory object serves many conversations without mixing them.
 * messages() returns only the newest maxMessages entries, while the total count includes every
 * message added. Summaries carry a count of summarized messages, can be cleared on their own, and
 * are also removed by clear(). The builder rejects a zero window and a missing store.
 */
package kd.ai.nova.core.memory.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.memory.ChatMemoryContext;
import kd.ai.nova.core.store.memory.chat.InMemoryChatMemoryStore;

class ConversationChatMemoryTest {

    @AfterEach
    void clearContext() {
        ChatMemoryContext.clear();
    }

    @Test
    void keepsLastMessagesAndSummaryPerConversation() {
        InMemoryChatMemoryStore store = new InMemoryChatMemoryStore();
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(store).maxMessages(2).build();

        ChatMemoryContext.setConversationId("a");
        memory.add(new SystemMessage("be brief"));
        memory.add(List.of(new UserMessage("hi"), AiMessage.from("hello")));
        // Three messages are added under a window of 2, so only the last two come back. The system
        // message falls outside the window but still counts toward the total of 3.
        assertEquals(List.of(new UserMessage("hi"), AiMessage.from("hello")), memory.messages());
        assertEquals(3, memory.getTotalMessageCount());

        // The second argument is recorded as the number of messages the summary covers.
        memory.saveSummary("greetings", 2);
        assertEquals("greetings", memory.getSummary());
        assertEquals(2, memory.getSummarizedMessageCount());

        ChatMemoryContext.setConversationId("b");
        // Conversation b starts empty, with no summary and a count of 0.
        assertTrue(memory.messages().isEmpty());
        assertNull(memory.getSummary());
        assertEquals(0, memory.getSummarizedMessageCount());
        memory.add(new UserMessage("other"));

        ChatMemoryContext.setConversationId("a");
        // Clearing the summary leaves a's two windowed messages in place.
        memory.clearSummary();
        assertNull(memory.getSummary());
        assertEquals(2, memory.messages().size());
        memory.saveSummary("again");
        // clear() removes both the messages and the summary saved just before it.
        memory.clear();
        assertTrue(memory.messages().isEmpty());
        assertNull(memory.getSummary());

        ChatMemoryContext.setConversationId("b");
        // Clearing a left conversation b's message untouched.
        assertEquals(List.<ChatMessage>of(new UserMessage("other")), memory.messages());
    }

    @Test
    void plainTextSummaryIsReadRawAndMaxMessagesMustBePositive() {
        InMemoryChatMemoryStore store = new InMemoryChatMemoryStore();
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(store).build();
        ChatMemoryContext.setConversationId("c");
        // A summary written straight to the store as plain text is returned as is, and its
        // summarized count reads 0.
        store.saveSummary("c", "written by hand");
        assertEquals("written by hand", memory.getSummary());
        assertEquals(0, memory.getSummarizedMessageCount());

        // maxMessages must be positive, and a builder with no store is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> ConversationChatMemory.builder().chatMemoryStore(store).maxMessages(0).build());
        assertThrows(IllegalArgumentException.class, () -> ConversationChatMemory.builder().build());
    }
}
