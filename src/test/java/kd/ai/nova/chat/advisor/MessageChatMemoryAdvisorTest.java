/*
 * Checks that MessageChatMemoryAdvisor, working with ToolCallAdvisor, stores tool rounds so that
 * later requests replay a history an OpenAI-style endpoint accepts. One test keeps memory in an H2
 * database and compares the full replayed message list. The other uses a three-message window and
 * checks that the window does not open with a tool result whose call is gone.
 */
package kd.ai.nova.chat.advisor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.store.memory.chat.InMemoryChatMemoryStore;
import kd.ai.nova.core.store.memory.chat.RelationalDBMemoryStore;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageChatMemoryAdvisorTest extends StandInModelTest {

    @Test
    void toolRoundsKeepAHistoryARealEndpointAcceptsOverADatabase() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so stored
        // messages survive from one store access to the next.
        dataSource.setURL("jdbc:h2:mem:advisors;DB_CLOSE_DELAY=-1");
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(
                RelationalDBMemoryStore.builder().dataSource(dataSource).autoInitializeTable(true).build()).build();
        ChatClient client = ChatClient.builder(options()).defaultSystem("Be brief.").conversationId("db")
                .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), new ToolCallAdvisor())
                .defaultTools(new Clock()).build();

        assertEquals("Tool results: clock=noon", answer(client.request().user("call clock"), false));
        assertEquals("Tool results: clock=noon", answer(client.request().user("stream clock"), true));
        assertEquals("thanks", answer(client.request().user("thanks"), false));

        List<String> expected = new ArrayList<>(List.of("system:Be brief."));
        for (String ask : List.of("call clock", "stream clock")) {
            // Each tool exchange stores four messages: the user ask, an assistant turn with empty
            // text that carries the tool call, the tool result and the final answer.
            expected.addAll(List.of("user:" + ask, "assistant:", "tool:noon", "assistant:Tool results: clock=noon"));
        }
        expected.add("user:thanks");
        JsonNode body = lastBody();
        assertEquals(expected, messages(body));
        // With the system message at 0 and each exchange four messages long, indices 2 and 6 are
        // the assistant tool-call turns; each must share its id with the tool message right after
        // it.
        for (int call : new int[] {2, 6}) {
            assertEquals(body.at("/messages/" + call + "/tool_calls/0/id"), body.at("/messages/" + (call + 1) + "/tool_call_id"));
        }
    }

    @Test
    void aWindowDoesNotBeginWithToolResultsWhoseCallFellOut() {
        ConversationChatMemory memory = ConversationChatMemory.builder().maxMessages(3).chatMemoryStore(new InMemoryChatMemoryStore()).build();
        ChatClient client = ChatClient.builder(options()).conversationId("window")
                .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), new ToolCallAdvisor())
                .defaultTools(new Clock()).build();

        assertEquals("Tool results: clock=noon", answer(client.request().user("call clock"), false));
        assertEquals("thanks", answer(client.request().user("thanks"), false));
        // The last three stored messages would be tool:noon, the final answer and thanks; the tool
        // result is dropped as well because its call fell out, leaving two messages.
        assertEquals(List.of("assistant:Tool results: clock=noon", "user:thanks"), messages(lastBody()));
    }
}
