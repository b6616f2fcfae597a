/*
 * Drives ChatClient end to end against a local stub model server that is started once for the
 * class. Tests read the stub's request log through lastBody and sentMessages, so each assertion
 * looks at the newest request and depends on the call just made. The cases cover defaults and
 * per-request overrides, streaming through an aggregating advisor, media as data URLs, memory
 * across calls and tool rounds, skills and tool selection.
 */
package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.ai.nova.chat.advisor.MessageChatMemoryAdvisor;
import kd.ai.nova.chat.advisor.SkillAdvisor;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.chat.advisor.ToolSelectionAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.store.memory.chat.InMemoryChatMemoryStore;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.http.client.HttpException;
import kd.ai.nova.util.MimeTypeUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Flux;
import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

class ChatClientTest {

    static ModelServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub pick a free port. test-key is the key it accepts, so a client built
        // with another key gets a 401.
        server = ModelServer.start(0, "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Points every client at the stub's /v1 base in OpenAI style. Tests add or override settings
     * on the returned builder before building.
     */
    static ModelOptions.Builder options() {
        return ModelOptions.builder().modelStyle(ModelStyle.OPENAI).baseUrl("http://127.0.0.1:" + server.port() + "/v1")
                .apiKey("test-key").model("gpt-4o");
    }

    static JsonNode lastBody() {
        List<ModelServer.Received> all = server.requests();
        // Requests are logged in arrival order, so the last entry is the newest. With no request
        // logged yet, this throws.
        return all.get(all.size() - 1).body();
    }

    /** The messages the endpoint got last, each as role:content. */
    static List<String> sentMessages() {
        List<String> sent = new ArrayList<>();
        // A message without content becomes its role followed by an empty string, so an assistant
        // turn that only carries tool calls reads as assistant:.
        lastBody().get("messages").forEach(m -> sent.add(m.get("role").asText() + ":" + m.path("content").asText("")));
        return sent;
    }

    /**
     * Exposes one tool named clock whose result, noon, shows up as tool:noon in the messages sent
     * back to the stub.
     */
    public static class Clock {
        @Tool(name = "clock", description = "The time of day")
        public String now() {
            return "noon";
        }
    }

    @Test
    void callSendsDefaultSystemTemplateHistoryAndOverrides() {
        ChatClient client = ChatClient.builder(options().temperature(0.7).maxTokens(4096).build())
                .defaultSystem("Be brief.").build();
        // The request-level model, temperature and token limit are expected to replace the client
        // defaults of 0.7 and 4096 in the sent body.
        ChatResponse response = client.request(RequestOptions.builder().model("gpt-4o-mini").temperature(0.2).maxTokens(64).build())
                .messages(List.of(new UserMessage("earlier question"), AiMessage.from("earlier answer")))
                .user("Weather in {city}?", Map.of("city", "Paris"))
                .call();

        assertEquals("Weather in Paris?", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        assertEquals("gpt-4o-mini", response.metadata().modelName());
        assertNotNull(response.requestMetadata().conversationId());
        // The default system text comes first, then the given history, then the user template with
        // {city} filled in from the map.
        assertEquals(List.of("system:Be brief.", "user:earlier question", "assistant:earlier answer", "user:Weather in Paris?"),
                sentMessages());
        JsonNode body = lastBody();
        assertEquals("gpt-4o-mini", body.get("model").asText());
        assertEquals(0.2, body.get("temperature").asDouble());
        assertEquals(64, body.get("max_tokens").asInt());

        // The template needs name but the map only supplies x, which is expected to fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.request().user("Hi {name}", Map.of("x", 1)).call());
    }

    @Test
    void streamChunksJoinIntoTheAnswerAndAggregateAndAWrongKeyFails() {
        AtomicReference<ChatClientResponse> aggregated = new AtomicReference<>();
        // Wraps the downstream stream with the aggregator, whose callback stores the joined
        // response for the checks below.
        StreamAdvisor aggregating = new StreamAdvisor() {
            @Override
            public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
                return new ChatClientResponseAggregator().aggregate(chain.nextStream(request), aggregated::set);
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
        ChatClient client = ChatClient.builder(options().build()).defaultAdvisors(aggregating).build();
        List<ChatResponse> chunks = client.request().user("stream these five words").stream().collectList().block();

        // More than two chunks shows the answer arrived in pieces rather than as one block.
        assertTrue(chunks.size() > 2, chunks.toString());
        // Chunks may carry null text, and joining them as they are would insert the word null, so
        // they are filtered out first.
        assertEquals("stream these five words", chunks.stream().map(c -> c.aiMessage().text())
                .filter(Objects::nonNull).collect(Collectors.joining()));
        ChatResponse last = chunks.get(chunks.size() - 1);
        assertEquals(FinishReason.STOP, last.finishReason());
        assertEquals(new TokenUsage(4, 4, 8), last.tokenUsage());
        ChatResponse joined = aggregated.get().chatResponse();
        assertEquals("stream these five words", joined.aiMessage().text());
        assertEquals(FinishReason.STOP, joined.finishReason());
        assertEquals(new TokenUsage(4, 4, 8), joined.tokenUsage());

        ChatClient wrongKey = ChatClient.builder(options().apiKey("wrong").build()).build();
        // The 401 surfaces as an HttpException when blockLast consumes the stream.
        HttpException e = assertThrows(HttpException.class, () -> wrongKey.request().user("hi").stream().blockLast());
        assertEquals(401, e.statusCode());
    }

    @Test
    void userMediaGoesAsDataUrlsAndAudioIsRefused() {
        ChatClient client = ChatClient.builder(options().build()).build();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
        // Each media item is expected to go as its own user message ahead of the text message, so
        // the text lands at index 2.
        client.request().userMedia(MimeTypeUtils.parseMimeType("image/png"), png)
                .userMedia(MimeTypeUtils.parseMimeType("application/pdf"), pdf).user("describe both").call();

        JsonNode messages = lastBody().get("messages");
        Base64.Encoder base64 = Base64.getEncoder();
        // The image becomes an image_url part and the PDF a file part. Both carry a base64 data
        // URL built from the raw bytes and the MIME type.
        assertEquals("data:image/png;base64," + base64.encodeToString(png), messages.at("/0/content/0/image_url/url").asText());
        assertEquals("data:application/pdf;base64," + base64.encodeToString(pdf), messages.at("/1/content/0/file/file_data").asText());
        assertEquals("user:describe both", sentMessages().get(2));

        // Counting requests before and after shows the audio media is refused on the client side,
        // with nothing reaching the stub.
        int sent = server.requests().size();
        assertThrows(IllegalArgumentException.class, () -> client.request()
                .userMedia(MimeTypeUtils.parseMimeType("audio/wav"), new byte[] {0}).user("listen").call());
        assertEquals(sent, server.requests().size());
    }

    @Test
    void memoryCarriesAConversationAcrossCallsStreamsAndToolRounds() {
        ConversationChatMemory memory = ConversationChatMemory.builder().chatMemoryStore(new InMemoryChatMemoryStore()).build();
        // Both advisors and the clock tool are client defaults, and c-1 is the default
        // conversation. Every request below therefore shares one memory unless it names another
        // id.
        ChatClient client = ChatClient.builder(options().build()).defaultSystem("Be brief.").conversationId("c-1")
                .defaultAdvisors(MessageChatMemoryAdvisor.builder(memory).build(), ToolCallAdvisor.builder().build())
                .defaultTools(new Clock()).build();

        assertEquals("c-1", client.request().user("my name is Ada").call().requestMetadata().conversationId());
        // A streamed turn is expected to be stored in memory too, including its tool round.
        client.request().user("stream clock").stream().blockLast();
        assertEquals("Tool results: clock=noon", client.request().user("call clock").call().aiMessage().text());
        // Naming c-1 explicitly must reach the same memory as the default id.
        client.request().conversationId("c-1").user("what is my name").stream().blockLast();

        // One tool round as memory replays it: an assistant turn with only a tool call, then the
        // tool result, then the stub's final answer.
        List<String> toolRound = List.of("assistant:", "tool:noon", "assistant:Tool results: clock=noon");
        List<String> expected = new ArrayList<>(List.of("system:Be brief.", "user:my name is Ada", "assistant:my name is Ada",
                "user:stream clock"));
        expected.addAll(toolRound);
        expected.add("user:call clock");
        expected.addAll(toolRound);
        expected.add("user:what is my name");
        assertEquals(expected, sentMessages());
        JsonNode messages = lastBody().get("messages");
        // Message 4 is the first tool-call turn, and its call id must match the tool_call_id on
        // the result at index 5.
        assertEquals("clock", messages.at("/4/tool_calls/0/function/name").asText());
        assertEquals(messages.at("/4/tool_calls/0/id").asText(), messages.at("/5/tool_call_id").asText());

        client.request().conversationId("c-2").user("who am I").call();
        // A new id starts an empty history, so only the system text and the new question are sent.
        assertEquals(List.of("system:Be brief.", "user:who am I"), sentMessages());
    }

    @Test
    void skillAdvisorListsTheSkillsAndLetsTheModelReadTheirFiles(@TempDir Path dir) throws Exception {
        // The skill's directory holds one SKILL.md whose text the model should get back through
        // the read tool.
        Files.writeString(dir.resolve("SKILL.md"), "Greet politely.");
        SkillRegistry registry = new SkillRegistry().register(new SkillMetadata("greeting", "How to greet", dir.toString()));
        ChatClient client = ChatClient.builder(options().build()).defaultSystem("Be brief.")
                .defaultAdvisors(new SkillAdvisor(registry)).build();

        String answer = client.request()
                .user("Use read_skill_file with {\"skill_name\":\"greeting\",\"file_path\":\"SKILL.md\"}").call().aiMessage().text();
        // The stub is expected to call read_skill_file with the quoted arguments and echo the tool
        // result, which includes the file text.
        assertTrue(answer.startsWith("Tool results: read_skill_file=") && answer.contains("Greet politely."), answer);
        String system = lastBody().at("/messages/0/content").asText();
        // The skill advisor adds a line for each skill to the system message, after the default
        // system text.
        assertTrue(system.startsWith("Be brief.") && system.contains("- greeting: How to greet"), system);
        List<String> tools = new ArrayList<>();
        lastBody().get("tools").forEach(t -> tools.add(t.at("/function/name").asText()));
        assertTrue(tools.containsAll(List.of("list_skill_files", "read_skill_file")), tools.toString());
    }

    @Test
    void aToolSelectionAdvisorTheCallerAddedIsNotAddedAgain() {
        AtomicInteger callerSelector = new AtomicInteger();
        AtomicInteger requestSelector = new AtomicInteger();
        ChatClient client = ChatClient.builder(options().build()).defaultTools(new Clock()).build();
        client.request()
                .advisors(ToolSelectionAdvisor.builder().toolSelector((tools, context) -> {
                    callerSelector.incrementAndGet();
                    return tools;
                }).build())
                .toolSelector((tools, context) -> {
                    requestSelector.incrementAndGet();
                    return tools;
                })
                .user("hello").call();

        // Only the caller's advisor ran, and only once. The request-level selector was ignored, so
        // the client did not add a second selection step.
        assertEquals(1, callerSelector.get());
        assertEquals(0, requestSelector.get());
        // Both selectors return the tools unchanged, so clock is still sent.
        assertEquals("clock", lastBody().at("/tools/0/function/name").asText());
    }
}
