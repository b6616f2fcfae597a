package kd.ai.nova.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;
import kd.ai.nova.core.model.chat.request.ResponseFormat;
import kd.ai.nova.core.model.chat.request.ToolChoice;
import kd.ai.nova.core.model.chat.request.json.JsonObjectSchema;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.StreamingChatResponseHandler;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.http.client.HttpException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

class DefaultChatModelBuilderTest {

    static ModelServer server;

    static final ToolSpecification WEATHER = ToolSpecification.builder().name("get_weather").description("Weather of a city")
            .parameters(JsonObjectSchema.builder().addStringProperty("city", "the city").required("city").build()).build();

    @BeforeAll
    static void start() throws Exception {
        server = ModelServer.start(0, "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static ModelOptions.Builder options(ModelStyle style) {
        String base = "http://127.0.0.1:" + server.port() + (style == ModelStyle.OPENAI ? "/v1" : "");
        return ModelOptions.builder().modelStyle(style).baseUrl(base).apiKey("test-key").model("gpt-4o");
    }

    static ModelServer.Received last() {
        List<ModelServer.Received> all = server.requests();
        return all.get(all.size() - 1);
    }

    static ChatRequest request(List<ChatMessage> messages, ToolSpecification... tools) {
        return ChatRequest.builder().messages(messages).toolSpecifications(List.of(tools)).build();
    }

    /** Collects what a stream hands over; the models stream on the caller's thread. */
    static class Collected implements StreamingChatResponseHandler {
        final List<String> deltas = new ArrayList<>();
        ChatResponse complete;
        Throwable error;

        @Override
        public void onPartialResponse(String partialResponse, String messageId, boolean isLast) {
            deltas.add(partialResponse);
        }

        @Override
        public void onCompleteResponse(ChatResponse completeResponse) {
            complete = completeResponse;
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
        }
    }

    static Collected stream(ModelOptions options, ChatRequest request) {
        Collected collected = new Collected();
        new DefaultChatModelBuilder(options).buildStream().chat(request, collected);
        return collected;
    }

    @Test
    void callSendsMessagesOptionsOverridesAndHeaders() {
        ModelOptions options = options(ModelStyle.OPENAI).temperature(0.3).presencePenalty(0.5)
                .setCustomHeaders(MaasModelBuilder.createBuilder().scene("s1").toHeaders())
                .setCustomHeader("X-Trace", "t1").build();
        var model = new DefaultChatModelBuilder(options).build();
        assertEquals(ModelProvider.OPEN_AI, model.provider());
        ChatResponse response = model.chat(ChatRequest.builder()
                .messages(List.of(new SystemMessage("Be brief."), new UserMessage("hello there model")))
                .parameters(DefaultChatRequestParameters.builder().modelName("gpt-4o-mini").maxOutputTokens(50)
                        .stopSequences(List.of("END")).toolChoice(ToolChoice.AUTO).responseFormat(ResponseFormat.JSON)
                        .enableThinking(false).additionalParameters(Map.of("seed", 7)).build())
                .build());

        assertEquals("hello there model", response.aiMessage().text());
        assertEquals("chatcmpl-gpt-4o-mini", response.metadata().id());
        assertEquals("gpt-4o-mini", response.metadata().modelName());
        assertEquals(new TokenUsage(5, 3, 8), response.tokenUsage());
        assertEquals(FinishReason.STOP, response.finishReason());

        ModelServer.Received received = last();
        assertEquals("/v1/chat/completions", received.path());
        assertEquals("Bearer test-key", received.header("Authorization"));
        assertEquals("t1", received.header("X-Trace"));
        assertEquals("s1", received.header("x-report-sceneid"));
        assertNull(received.header("x-report-sourcecode"));
        JsonNode body = received.body();
        assertEquals("gpt-4o-mini", body.get("model").asText());
        assertEquals("system", body.at("/messages/0/role").asText());
        assertEquals("Be brief.", body.at("/messages/0/content").asText());
        assertEquals("user", body.at("/messages/1/role").asText());
        assertEquals(0.3, body.get("temperature").asDouble());
        assertEquals(1.0, body.get("top_p").asDouble());
        assertEquals(0.5, body.get("presence_penalty").asDouble());
        assertFalse(body.has("frequency_penalty"));
        assertEquals(50, body.get("max_tokens").asInt());
        assertEquals("END", body.at("/stop/0").asText());
        assertEquals("auto", body.get("tool_choice").asText());
        assertEquals("json_object", body.at("/response_format/type").asText());
        assertFalse(body.get("enable_thinking").asBoolean(true));
        assertEquals(7, body.get("seed").asInt());
        assertFalse(body.has("stream"));

        ChatResponse cut = model.chat(ChatRequest.builder().messages(List.of(new UserMessage("one two three four")))
                .parameters(DefaultChatRequestParameters.builder().maxOutputTokens(2).build()).build());
        assertEquals("one two", cut.aiMessage().text());
        assertEquals(FinishReason.LENGTH, cut.finishReason());
        assertEquals("gpt-4o", last().body().get("model").asText());
    }

    @Test
    void streamHandsOverDeltasThenTheWholeAnswer() {
        Collected collected = stream(options(ModelStyle.OPENAI).build(),
                request(List.of(new UserMessage("stream these five words"))));

        assertNull(collected.error);
        assertTrue(collected.deltas.size() > 1, collected.deltas.toString());
        assertEquals("stream these five words", String.join("", collected.deltas));
        assertEquals("stream these five words", collected.complete.aiMessage().text());
        assertEquals(FinishReason.STOP, collected.complete.finishReason());
        assertEquals(new TokenUsage(4, 4, 8), collected.complete.tokenUsage());
        assertEquals("chatcmpl-gpt-4o", collected.complete.metadata().id());
        JsonNode body = last().body();
        assertTrue(body.get("stream").asBoolean());
        assertTrue(body.at("/stream_options/include_usage").asBoolean());
    }

    @Test
    void imageAndPdfReachTheEndpointAsDataUrls() {
        String image = "data:image/png;base64,iVBORw0KGgo=";
        String pdf = "data:application/pdf;base64,JVBERi0xLjQ=";
        ChatResponse response = new DefaultChatModelBuilder(options(ModelStyle.OPENAI).build()).build()
                .chat(new UserMessage(ImageContent.from(image)), new UserMessage(PdfFileContent.from(pdf)),
                        new UserMessage("describe both"));

        assertEquals("describe both", response.aiMessage().text());
        JsonNode messages = last().body().get("messages");
        assertEquals(image, messages.at("/0/content/0/image_url/url").asText());
        assertEquals("file", messages.at("/1/content/0/type").asText());
        assertEquals(pdf, messages.at("/1/content/0/file/file_data").asText());
    }

    @Test
    void toolCallAndToolResultRound() {
        ModelOptions options = options(ModelStyle.OPENAI).build();
        List<ChatMessage> messages = new ArrayList<>(List.of(new UserMessage("Use get_weather for {\"city\":\"Paris\"}")));
        ChatResponse call = new DefaultChatModelBuilder(options).build().chat(request(messages, WEATHER));

        assertEquals(FinishReason.TOOL_EXECUTION, call.finishReason());
        ToolExecutionRequest tool = call.aiMessage().toolExecutionRequests().get(0);
        assertEquals("get_weather", tool.name());
        assertEquals("{\"city\":\"Paris\"}", tool.arguments());
        JsonNode function = last().body().at("/tools/0/function");
        assertEquals("get_weather", function.get("name").asText());
        assertEquals("string", function.at("/parameters/properties/city/type").asText());

        Collected streamed = stream(options, request(messages, WEATHER));
        assertEquals(call.aiMessage().toolExecutionRequests(), streamed.complete.aiMessage().toolExecutionRequests());
        assertEquals(FinishReason.TOOL_EXECUTION, streamed.complete.finishReason());

        messages.add(call.aiMessage());
        messages.add(new ToolResponseMessage(List.of(new ToolExecutionResultMessage(tool.id(), tool.name(), "sunny"))));
        ChatResponse answer = new DefaultChatModelBuilder(options).build().chat(request(messages, WEATHER));
        assertEquals("Tool results: get_weather=sunny", answer.aiMessage().text());
        assertEquals(FinishReason.STOP, answer.finishReason());
        JsonNode sent = last().body().get("messages");
        assertEquals(tool.id(), sent.at("/1/tool_calls/0/id").asText());
        assertEquals("tool", sent.at("/2/role").asText());
        assertEquals(tool.id(), sent.at("/2/tool_call_id").asText());
    }

    @Test
    void azureUsesTheDeploymentPathAndApiKeyHeader() {
        var model = new DefaultChatModelBuilder(options(ModelStyle.AZURE).build()).build();
        assertEquals(ModelProvider.AZURE_OPEN_AI, model.provider());
        assertEquals("hi azure", model.chat(new UserMessage("hi azure")).aiMessage().text());
        ModelServer.Received received = last();
        assertEquals("/openai/deployments/gpt-4o/chat/completions?api-version=" + OpenAiWire.AZURE_API_VERSION,
                received.path());
        assertEquals("test-key", received.header("api-key"));
        assertNull(received.header("Authorization"));
    }

    @Test
    void aWrongKeyFailsWithTheEndpointsErrorAndIsNotRetried() {
        ModelOptions options = options(ModelStyle.OPENAI).apiKey("wrong").build();
        int before = server.requests().size();
        HttpException e = assertThrows(HttpException.class,
                () -> new DefaultChatModelBuilder(options).build().chat(new UserMessage("hi")));
        assertEquals(401, e.statusCode());
        assertTrue(e.body().contains("invalid_api_key"), e.body());
        assertEquals(before + 1, server.requests().size());

        Collected collected = stream(options, request(List.of(new UserMessage("hi"))));
        assertEquals(401, ((HttpException) collected.error).statusCode());
        assertNull(collected.complete);
    }

    @Test
    void retriesOn5xxAnd429AndStopsAtTheOverallTimeout() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/flaky/chat/completions", ex -> {
            ex.getRequestBody().readAllBytes();
            int attempt = attempts.incrementAndGet();
            byte[] bytes = (attempt == 1 ? "{\"error\":\"busy\"}" : attempt == 2 ? "{\"error\":\"slow down\"}"
                    : "{\"id\":\"c1\",\"choices\":[{\"message\":{\"content\":\"ok\"},\"finish_reason\":\"stop\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(attempt == 1 ? 503 : attempt == 2 ? 429 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        flaky.createContext("/slow/chat/completions", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                // the test is over
            }
            ex.close();
        });
        flaky.start();
        String base = "http://127.0.0.1:" + flaky.getAddress().getPort();
        try {
            ModelOptions options = ModelOptions.builder().baseUrl(base + "/flaky").apiKey("k").model("m").build();
            assertEquals("ok", new DefaultChatModelBuilder(options).build().chat(new UserMessage("hi")).aiMessage().text());
            assertEquals(3, attempts.get());

            attempts.set(0);
            ModelOptions once = ModelOptions.builder().baseUrl(base + "/flaky").apiKey("k").model("m").maxRetries(1).build();
            HttpException e = assertThrows(HttpException.class,
                    () -> new DefaultChatModelBuilder(once).build().chat(new UserMessage("hi")));
            assertEquals(429, e.statusCode());
            assertEquals(2, attempts.get());

            ModelOptions slow = ModelOptions.builder().baseUrl(base + "/slow").apiKey("k").model("m")
                    .timeout(300L).maxRetries(0).build();
            long start = System.nanoTime();
            assertThrows(RuntimeException.class, () -> new DefaultChatModelBuilder(slow).build().chat(new UserMessage("hi")));
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
        } finally {
            flaky.stop(0);
        }
    }
}
