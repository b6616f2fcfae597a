package kd.ai.nova.chat.advisor;

import java.util.List;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.memory.ChatMemoryContext;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.store.memory.chat.InMemoryChatMemoryStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SummarizationAdvisorTest extends StandInModelTest {

    @Test
    void olderMessagesGoOutAsOneStoredSummaryAndEveryNewerMessageIsKept() {
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(new InMemoryChatMemoryStore()).build();
        // One token per message that is not a system message: a summary once five are sent.
        SummarizationAdvisor summarization = SummarizationAdvisor.builder().maxTokensBeforeSummary(5).messagesToKeep(2)
                .tokenCounter(messages -> (int) messages.stream().filter(m -> !(m instanceof SystemMessage)).count())
                .summaryPrompt("Summarize:\n%s").build();
        ChatClient client = ChatClient.builder(options()).defaultSystem("Be brief.")
                .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), summarization).build();
        String system = "system:Be brief.\n\n## Previous conversation summary:\n";
        String first = "Summarize:\nSystem: Be brief.\nHuman: q1\nAssistant: q1\nHuman: q2\n";
        String second = "Summarize:\nSummary: " + first + "\nAssistant: q2\nHuman: q3\nAssistant: q3\nHuman: q4\n";

        for (String conversation : List.of("called", "streamed")) {
            boolean stream = conversation.equals("streamed");
            for (int i = 1; i <= 3; i++) {
                answer(client.request().conversationId(conversation).user("q" + i), stream);
            }
            assertEquals(List.of(system + first, "assistant:q2", "user:q3"), messages(lastBody()));
            assertSummary(memory, conversation, first, 3);

            answer(client.request().conversationId(conversation).user("q4"), stream);
            assertEquals(List.of(system + first, "assistant:q2", "user:q3", "assistant:q3", "user:q4"), messages(lastBody()));

            answer(client.request().conversationId(conversation).user("q5"), stream);
            assertEquals(List.of(system + second, "assistant:q4", "user:q5"), messages(lastBody()));
            assertSummary(memory, conversation, second, 7);
        }
    }

    private static void assertSummary(ConversationChatMemory memory, String conversation, String summary, int count) {
        ChatMemoryContext.setConversationId(conversation);
        try {
            assertEquals(summary, memory.getSummary());
            assertEquals(count, memory.getSummarizedMessageCount());
        } finally {
            ChatMemoryContext.clear();
        }
    }
}
