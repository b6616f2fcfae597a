/*
 * Checks SummarizationAdvisor together with MessageChatMemoryAdvisor against the local server,
 * which echoes each user message. With the counter from summarization(), a summary starts once
 * five non-system messages would be sent. It folds all but the last two messages into a summary
 * appended to the system prompt, and memory stores that summary with the count of folded messages.
 * The tests cover repeated summaries in call and stream mode, one advisor shared by clients with
 * different models, and a summarizer that fails.
 */
package kd.ai.nova.chat.advisor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.DefaultChatModelBuilder;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.ModelStyle;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.memory.ChatMemoryContext;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.store.memory.chat.InMemoryChatMemoryStore;

import org.junit.jupiter.api.Test;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

class SummarizationAdvisorTest extends StandInModelTest {

    @Test
    void olderMessagesGoOutAsOneStoredSummaryAndEveryNewerMessageIsKept() {
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(new InMemoryChatMemoryStore()).build();
        SummarizationAdvisor summarization = summarization().build();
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
            // At q3 five messages count (q1, a1, q2, a2, q3), so everything before a2 and q3 is
            // folded, including the system line, and 3 non-system messages are recorded as
            // summarized.
            assertEquals(List.of(system + first, "assistant:q2", "user:q3"), messages(lastBody()));
            assertSummary(memory, conversation, first, 3);

            // At q4 only four messages count (a2, q3, a3, q4), so nothing is folded.
            answer(client.request().conversationId(conversation).user("q4"), stream);
            assertEquals(List.of(system + first, "assistant:q2", "user:q3", "assistant:q3", "user:q4"), messages(lastBody()));

            answer(client.request().conversationId(conversation).user("q5"), stream);
            // At q5 six messages count; the earlier summary goes back in as "Summary:" together
            // with a2 through q4, and the count grows by four to 7.
            assertEquals(List.of(system + second, "assistant:q4", "user:q5"), messages(lastBody()));
            assertSummary(memory, conversation, second, 7);
        }
    }

    @Test
    void oneAdvisorSummarizesEachClientsConversationWithThatClientsModel() {
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(new InMemoryChatMemoryStore()).build();
        SummarizationAdvisor summarization = summarization().build();
        // Each client uses its model name as the conversation id, which keeps the two histories
        // apart in the shared memory.
        for (String model : List.of("gpt-4o", "gpt-4o-mini")) {
            ChatClient client = ChatClient.builder(ModelOptions.builder().modelStyle(ModelStyle.OPENAI)
                    .baseUrl("http://127.0.0.1:" + server.port() + "/v1").apiKey("test-key").model(model).build())
                    .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), summarization).build();
            for (int i = 1; i <= 3; i++) {
                client.request().conversationId(model).user("q" + i).call();
            }
            List<ModelServer.Received> sent = server.requests();
            // The summary request goes out just before the main request, so it is second from
            // last; its model field shows the advisor used this client's model.
            JsonNode summaryRequest = sent.get(sent.size() - 2).body();
            assertTrue(summaryRequest.at("/messages/0/content").asText().startsWith("Summarize:"));
            assertEquals(model, summaryRequest.get("model").asText());
            // This client has no default system prompt, so the summary has no System line.
            assertSummary(memory, model, "Summarize:\nHuman: q1\nAssistant: q1\nHuman: q2\n", 3);
        }
    }

    @Test
    void aFailedSummaryKeepsMemoryAndEveryMessageThatWasToBeFolded() {
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(new InMemoryChatMemoryStore()).build();
        ChatModel failing = new DefaultChatModelBuilder(ModelOptions.builder().modelStyle(ModelStyle.OPENAI)
                .baseUrl("http://127.0.0.1:" + server.port() + "/v1").apiKey("wrong").model("gpt-4o").build()).build();
        AtomicReference<ChatModel> summarizer = new AtomicReference<>(failing);
        // The reference is read at each summary, which lets the test switch the summarizer between
        // the failing and the working model.
        SummarizationAdvisor summarization = summarization().model(request -> summarizer.get().chat(request)).build();
        ChatClient client = ChatClient.builder(options()).defaultSystem("Be brief.")
                .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), summarization).conversationId("failed").build();

        for (int i = 1; i <= 3; i++) {
            client.request().user("q" + i).call();
        }
        // The wrong key makes the summary fail at q3, yet the request still goes out with every
        // message unfolded.
        assertEquals(List.of("system:Be brief.", "user:q1", "assistant:q1", "user:q2", "assistant:q2", "user:q3"),
                messages(lastBody()));
        assertSummary(memory, "failed", null, 0);

        summarizer.set(new DefaultChatModelBuilder(options()).build());
        // At q4 seven messages count, so the working model folds q1 through q3, keeps a3 and q4,
        // and records 5.
        client.request().user("q4").call();
        summarizer.set(failing);
        client.request().user("q5").call();
        // At q5 only four messages count; at q6 six count again but the summary fails, so the
        // earlier summary and all six newer messages are sent and the count stays 5.
        client.request().user("q6").call();
        String first = "Summarize:\nSystem: Be brief.\nHuman: q1\nAssistant: q1\nHuman: q2\nAssistant: q2\nHuman: q3\n";
        assertEquals(List.of("system:Be brief.\n\n## Previous conversation summary:\n" + first, "assistant:q3", "user:q4",
                "assistant:q4", "user:q5", "assistant:q5", "user:q6"), messages(lastBody()));
        assertSummary(memory, "failed", first, 5);
    }

    /** One token per message that is not a system message: a summary once five are sent. */
    private static SummarizationAdvisor.Builder summarization() {
        return SummarizationAdvisor.builder().maxTokensBeforeSummary(5).messagesToKeep(2)
                .tokenCounter(messages -> (int) messages.stream().filter(m -> !(m instanceof SystemMessage)).count())
                .summaryPrompt("Summarize:\n%s");
    }

    private static void assertSummary(ConversationChatMemory memory, String conversation, String summary, int count) {
        // Summary and count are read for the conversation set in ChatMemoryContext; the finally
        // block clears it so later calls on this thread are not tied to that conversation.
        ChatMemoryContext.setConversationId(conversation);
        try {
            assertEquals(summary, memory.getSummary());
            assertEquals(count, memory.getSummarizedMessageCount());
        } finally {
            ChatMemoryContext.clear();
        }
    }
}
