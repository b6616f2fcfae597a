/*
 * Tests the tool-call loop that ToolCallAdvisor adds to a ChatClient, against a model server whose
 * recorded request bodies the tests inspect. Tools come from client defaults, from the request and
 * from a ToolCallbackProvider, and each run must merge them. Most checks run twice, once by
 * blocking call and once by stream, so both paths go through the same loop. Beyond the happy path
 * they cover a throwing tool, a tool that is offered but has no callback, the iteration cap and
 * removing tools by name.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.core.tool.annotation.Tool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ToolCallAdvisorTest extends StandInModelTest {

    /**
     * Returns a fixed 4, so the expected answer can name "dice=4".
     */
    public static class Dice {
        @Tool(name = "dice", description = "Rolls a die")
        public int roll() {
            return 4;
        }
    }

    /**
     * Throws on every call. The test expects the exception message to reach the model as the tool
     * result, and the chat call must not fail.
     */
    public static class Broken {
        @Tool(name = "broken", description = "Always fails")
        public String fail() {
            throw new IllegalStateException("disk full");
        }
    }

    @Test
    void theLoopRunsDefaultRequestAndProviderToolsAndStreamsTheRoundsInOrder() {
        // Clock is a default tool, Weather is added per request and Dice comes through a provider,
        // so a single answer proves that all three sources are merged.
        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new ToolCallAdvisor()).defaultTools(new Clock()).build();
        ToolCallbackProvider dice = () -> ToolCallbacks.from(new Dice());
        // The JSON fragment in the prompt is what the arguments assertion below expects to find,
        // unchanged, on the weather call.
        String ask = "Use clock, weather and dice with {\"city\":\"Paris\"}";
        String expected = "Tool results: clock=noon; weather=sunny in Paris; dice=4";

        assertEquals(expected, client.request().tools(new Weather()).toolProviders(dice).user(ask).call().aiMessage().text());
        // The final request carries the user turn, one assistant turn holding the calls, and then
        // one tool message per call, in call order: clock, weather, dice.
        assertEquals(List.of("user:" + ask, "assistant:", "tool:noon", "tool:sunny in Paris", "tool:4"), messages(lastBody()));
        // The pointer picks the assistant message at index 1 and its second tool call, which is
        // weather, and reads its raw arguments string.
        assertEquals("{\"city\":\"Paris\"}", lastBody().at("/messages/1/tool_calls/1/function/arguments").asText());

        // Collecting and blocking gathers every streamed chunk, so the finish reasons and the text
        // can be checked in arrival order.
        List<ChatResponse> chunks = client.request().tools(new Weather()).toolProviders(dice).user(ask).stream().collectList().block();
        List<FinishReason> ends = chunks.stream().map(ChatResponse::finishReason).filter(Objects::nonNull).collect(Collectors.toList());
        // Exactly two chunks carry a finish reason: TOOL_EXECUTION closes the tool round and STOP
        // closes the final answer. Every other chunk has null.
        assertEquals(List.of(FinishReason.TOOL_EXECUTION, FinishReason.STOP), ends);
        // Walks forward to the first chunk that has a finish reason, which is the last chunk of
        // the tool round.
        int toolChunk = 0;
        while (chunks.get(toolChunk).finishReason() == null) {
            toolChunk++;
        }
        // That one chunk holds all three tool calls together.
        assertEquals(3, chunks.get(toolChunk).aiMessage().toolExecutionRequests().size());
        // Joining the text of every later chunk, with null text counted as empty, must rebuild the
        // same answer the blocking call gave.
        assertEquals(expected, chunks.subList(toolChunk + 1, chunks.size()).stream()
                .map(c -> Objects.toString(c.aiMessage().text(), "")).collect(Collectors.joining()));
        // More than two chunks after the tool round shows that the final answer was streamed in
        // pieces.
        assertTrue(chunks.subList(toolChunk + 1, chunks.size()).size() > 2);
    }

    @Test
    void aFailingToolAndAnUnknownToolBecomeTextForTheModel() {
        // Adds a spec named "ghost" to every request but registers no callback for it, so the
        // model is offered a tool that nothing can run.
        BaseAdvisor offersGhost = new BaseAdvisor() {
            @Override
            public ChatClientRequest before(ChatClientRequest request, AdvisorChain chain) {
                List<ToolSpecification> specs = new ArrayList<>(request.chatRequest().toolSpecifications());
                specs.add(ToolSpecification.builder().name("ghost").description("Nobody has it").build());
                return request.mutate().chatRequest(request.chatRequest().mutable().toolSpecifications(specs).build()).build();
            }

            @Override
            public ChatClientResponse after(ChatClientResponse response, AdvisorChain chain) {
                return response;
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new ToolCallAdvisor(), offersGhost)
                .defaultTools(new Broken()).build();
        for (boolean stream : new boolean[] {false, true}) {
            // The failing tool's message and a not-found text both come back as tool results, so
            // the model still writes an answer.
            assertEquals("Tool results: broken=disk full; ghost=Tool 'ghost' not found or not available",
                    answer(client.request().user("try broken and ghost"), stream));
        }
    }

    @Test
    void maxIterationsEndsALoopThatNeverStops() {
        // The cap is 2 tool iterations, and the loop is not expected to end on its own.
        ChatClient client = ChatClient.builder(options())
                .defaultAdvisors(ToolCallAdvisor.builder().maxIterations(2).build(), new Nudge("clock again", Integer.MAX_VALUE))
                .defaultTools(new Clock()).build();
        for (boolean stream : new boolean[] {false, true}) {
            // The server keeps the requests from earlier passes, so the count is taken before each
            // run to measure only what this run adds.
            int before = server.requests().size();
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> answer(client.request().user("clock"), stream));
            assertEquals("Exceeded maximum tool call iterations: 2", e.getMessage());
            // With the cap at 2, three requests reach the server in each run before the exception
            // ends it.
            assertEquals(before + 3, server.requests().size());
        }
    }

    @Test
    void toolNamesRemovesTheNamedToolsFromTheRequest() {
        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new ToolCallAdvisor())
                .defaultTools(new Clock(), new Weather()).build();
        String ask = "clock and weather with {\"city\":\"Rome\"}";
        // toolNames("clock") takes clock out of this request, so only weather runs.
        assertEquals("Tool results: weather=sunny in Rome", client.request().toolNames("clock").user(ask).call().aiMessage().text());
        // The request before the last is the first round, the one that offered tools, and it
        // listed only weather.
        assertEquals(List.of("weather"), tools(server.requests().get(server.requests().size() - 2).body()));
    }
}
