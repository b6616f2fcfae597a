/*
 * Runs ChatClient in the ANTHROPIC and GEMINI model styles against a local ModelServer and checks
 * both the results and the JSON each style sends. One server starts before all tests and stops
 * after them. Each test reads the most recent recorded request through last(), so assertions on a
 * request must come right after the call that produced it. client() gives each test a fresh
 * builder aimed at the server's port, with model m1 and temperature 0.7. joined() assembles
 * streamed text so call and stream answers can be compared the same way.
 */
package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.util.MimeTypeUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

/** The ANTHROPIC and GEMINI styles through ChatClient, against the stand-in endpoint. */
class ModelStylesClientTest {

    static ModelServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed and the actual port is read back through server.port() when clients are
        // built; the key must match the one client() sends.
        server = ModelServer.start(0, "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static ChatClient.Builder client(ModelStyle style) {
        return ChatClient.builder(ModelOptions.builder().modelStyle(style).baseUrl("http://127.0.0.1:" + server.port())
                .apiKey("test-key").model("m1").temperature(0.7).build());
    }

    /**
     * Only the request that came last is visible here; in the tool test that is the follow-up
     * request carrying the tool result.
     */
    static ModelServer.Received last() {
        List<ModelServer.Received> all = server.requests();
        return all.get(all.size() - 1);
    }

    static String joined(List<ChatResponse> chunks) {
        // Chunks with null text are dropped before joining, since Collectors.joining would
        // otherwise append the string null.
        return chunks.stream().map(c -> c.aiMessage().text()).filter(Objects::nonNull).collect(Collectors.joining());
    }

    @ParameterizedTest
    @EnumSource(value = ModelStyle.class, names = {"ANTHROPIC", "GEMINI"})
    void callAndStreamWithSystemAndRequestOverrides(ModelStyle style) {
        ChatClient client = client(style).defaultSystem("Be brief.").build();
        // The request options override the client defaults: temperature 0.2 replaces the 0.7 set
        // in client(), and maxTokens 64 is added.
        ChatResponse response = client.request(RequestOptions.builder().temperature(0.2).maxTokens(64).build())
                .user("hello there").call();
        // The expected reply is the user text itself, so a match shows the message made the round
        // trip.
        assertEquals("hello there", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        assertEquals(new TokenUsage(4, 2, 6), response.tokenUsage());

        ModelServer.Received received = last();
        JsonNode body = received.body();
        boolean anthropic = style == ModelStyle.ANTHROPIC;
        // In both styles the system prompt travels outside the message list, which is why exactly
        // one message is counted, and the overridden temperature and token limit land in each
        // style's own field.
        if (anthropic) {
            assertEquals("/v1/messages", received.path());
            assertEquals("test-key", received.header("x-api-key"));
            assertEquals("2023-06-01", received.header("anthropic-version"));
            assertEquals("Be brief.", body.get("system").asText());
            assertEquals("user", body.at("/messages/0/role").asText());
            assertEquals(1, body.get("messages").size());
            assertEquals(0.2, body.get("temperature").asDouble());
            assertEquals(64, body.get("max_tokens").asInt());
        } else {
            assertEquals("/v1beta/models/m1:generateContent", received.path());
            assertEquals("test-key", received.header("x-goog-api-key"));
            assertEquals("Be brief.", body.at("/systemInstruction/parts/0/text").asText());
            assertEquals("user", body.at("/contents/0/role").asText());
            assertEquals(1, body.get("contents").size());
            assertEquals(0.2, body.at("/generationConfig/temperature").asDouble());
            assertEquals(64, body.at("/generationConfig/maxOutputTokens").asInt());
        }

        // maxTokens 3 cuts the streamed echo after three words, so the joined text lacks the
        // fourth word and the last chunk must report LENGTH.
        List<ChatResponse> chunks = client.request(RequestOptions.builder().maxTokens(3).build())
                .user("stream these five words").stream().collectList().block();
        assertTrue(chunks.size() > 2, chunks.toString());
        assertEquals("stream these five", joined(chunks));
        ChatResponse end = chunks.get(chunks.size() - 1);
        assertEquals(FinishReason.LENGTH, end.finishReason());
        assertEquals(new TokenUsage(6, 3, 9), end.tokenUsage());
        // Anthropic streams on the same path and flags it with stream:true in the body; Gemini
        // switches to the streamGenerateContent path with alt=sse and sends no stream field, which
        // path() reads as false.
        assertEquals(anthropic ? "/v1/messages" : "/v1beta/models/m1:streamGenerateContent?alt=sse", last().path());
        assertEquals(anthropic, last().body().path("stream").asBoolean());
    }

    @ParameterizedTest
    @EnumSource(value = ModelStyle.class, names = {"ANTHROPIC", "GEMINI"})
    void userMediaGoesAsBase64Data(ModelStyle style) {
        // Short arrays are enough, since only the Base64 encoding and the declared MIME type of
        // each payload are checked.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] pdf = {'%', 'P', 'D', 'F'};
        // Both media parts are added before the text, and both styles must keep that order: media
        // at indices 0 and 1, text at 2.
        ChatResponse response = client(style).build().request()
                .userMedia(MimeTypeUtils.parseMimeType("image/png"), png)
                .userMedia(MimeTypeUtils.parseMimeType("application/pdf"), pdf).user("describe both").call();
        assertEquals("describe both", response.aiMessage().text());

        JsonNode body = last().body();
        String data = Base64.getEncoder().encodeToString(png);
        String pdfData = Base64.getEncoder().encodeToString(pdf);
        // Anthropic sends the PNG as an image block and the PDF as a document block, each with a
        // base64 source; Gemini puts both into inlineData parts.
        if (style == ModelStyle.ANTHROPIC) {
            JsonNode blocks = body.at("/messages/0/content");
            assertEquals(1, body.get("messages").size());
            assertEquals("image", blocks.at("/0/type").asText());
            assertEquals("base64", blocks.at("/0/source/type").asText());
            assertEquals("image/png", blocks.at("/0/source/media_type").asText());
            assertEquals(data, blocks.at("/0/source/data").asText());
            assertEquals("document", blocks.at("/1/type").asText());
            assertEquals("application/pdf", blocks.at("/1/source/media_type").asText());
            assertEquals(pdfData, blocks.at("/1/source/data").asText());
            assertEquals("describe both", blocks.at("/2/text").asText());
        } else {
            JsonNode parts = body.at("/contents/0/parts");
            assertEquals("image/png", parts.at("/0/inlineData/mimeType").asText());
            assertEquals(data, parts.at("/0/inlineData/data").asText());
            assertEquals("application/pdf", parts.at("/1/inlineData/mimeType").asText());
            assertEquals(pdfData, parts.at("/1/inlineData/data").asText());
            assertEquals("describe both", parts.at("/2/text").asText());
        }
    }

    @ParameterizedTest
    @EnumSource(value = ModelStyle.class, names = {"ANTHROPIC", "GEMINI"})
    void toolCallAdvisorRunsTheToolInCallAndStream(ModelStyle style) {
        // ToolCallAdvisor runs the clock tool when the server asks for it and sends the result
        // back, so each answer costs two requests.
        ChatClient client = client(style).defaultAdvisors(new ToolCallAdvisor())
                .defaultTools(new ChatClientTest.Clock()).build();
        // Both modes run on one client; requests are counted from just before each answer, so
        // traffic from the earlier mode is excluded.
        for (boolean stream : new boolean[] {false, true}) {
            int before = server.requests().size();
            String answer = stream ? joined(client.request().user("stream clock").stream().collectList().block())
                    : client.request().user("call clock").call().aiMessage().text();
            // The texts differ because Gemini's functionResponse wraps the tool output in an
            // object with a content field, which comes back as JSON, while Anthropic's tool_result
            // carries the plain string.
            assertEquals(style == ModelStyle.ANTHROPIC ? "Tool results: clock=noon" : "Tool results: clock={\"content\":\"noon\"}", answer);
            assertEquals(before + 2, server.requests().size());

            JsonNode body = last().body();
            if (style == ModelStyle.ANTHROPIC) {
                assertEquals("clock", body.at("/tools/0/name").asText());
                assertEquals("object", body.at("/tools/0/input_schema/type").asText());
                JsonNode call = body.at("/messages/1");
                assertEquals("assistant", call.get("role").asText());
                assertEquals("tool_use", call.at("/content/0/type").asText());
                assertEquals("clock", call.at("/content/0/name").asText());
                assertTrue(call.at("/content/0/input").isObject());
                JsonNode result = body.at("/messages/2");
                assertEquals("user", result.get("role").asText());
                assertEquals("tool_result", result.at("/content/0/type").asText());
                // The tool_result must name the id of the tool_use block in the assistant turn;
                // otherwise the call and its result are no longer paired.
                assertEquals(call.at("/content/0/id").asText(), result.at("/content/0/tool_use_id").asText());
                assertEquals("noon", result.at("/content/0/content").asText());
            } else {
                assertEquals("clock", body.at("/tools/0/functionDeclarations/0/name").asText());
                // For Gemini the call and the result are checked by tool name and by position: the
                // model turn at index 1, the user turn with the result at 2.
                assertEquals("model", body.at("/contents/1/role").asText());
                assertEquals("clock", body.at("/contents/1/parts/0/functionCall/name").asText());
                JsonNode result = body.at("/contents/2");
                assertEquals("user", result.get("role").asText());
                assertEquals("clock", result.at("/parts/0/functionResponse/name").asText());
                assertEquals("noon", result.at("/parts/0/functionResponse/response/content").asText());
            }
        }
    }
}
