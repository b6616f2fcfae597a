/*
 * Tests the chat models made by DefaultChatModelBuilder for the OpenAI, Azure, Anthropic and
 * Gemini styles against a local stub server, plus a throwaway HttpServer for retry and timeout
 * cases. Each test builds a model from ModelOptions, calls or streams, and then inspects the
 * stub's last logged request for path, headers and JSON body. The helpers checkStream and
 * checkToolRound run the same conversation for every style and return the body, so each style test
 * can check its own wire format. Streaming results are gathered by a plain handler that relies on
 * the models calling it on the caller's thread.
 */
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

    /**
     * A weather tool with one required string parameter, city, reused by every tool round.
     */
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
        // Only the OpenAI style gets /v1 appended. The other styles build their own paths, such as
        // /v1/messages or /v1beta/models, from the bare base.
        String base = "http://127.0.0.1:" + server.port() + (style == ModelStyle.OPENAI ? "/v1" : "");
        return ModelOptions.builder().modelStyle(style).baseUrl(base).apiKey("test-key").model("gpt-4o");
    }

    static ModelServer.Received last() {
        List<ModelServer.Received> all = server.requests();
        // Returns the newest request in the stub's log, and throws if nothing has been sent yet.
        return all.get(all.size() - 1);
    }

    static ChatRequest request(List<ChatMessage> messages, ToolSpecification... tools) {
        // With no tools given, List.of gets an empty array and the request has an empty tool list.
        return ChatRequest.builder().messages(messages).toolSpecifications(List.of(tools)).build();
    }

    /** Collects what a stream hands over; the models stream on the caller's thread. */
    static class Collected implements StreamingChatResponseHandler {
        /**
         * Partial texts in arrival order; joined, they should equal the full answer.
         */
        final List<String> deltas = new ArrayList<>();
        /**
         * These stay null until the model calls back, so a null complete after a failure shows
         * onCompleteResponse never ran.
         */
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
        // As the class comment states, chat calls the handler on this thread, so the fields are
        // filled by the time this method returns.
        new DefaultChatModelBuilder(options).buildStream().chat(request, collected);
        return collected;
    }

    @Test
    void callSendsMessagesOptionsOverridesAndHeaders() {
        // The scene header from MaasModelBuilder and the extra X-Trace header both reach the
        // endpoint. No source code was set, so that header is absent.
        ModelOptions options = options(ModelStyle.OPENAI).temperature(0.3).presencePenalty(0.5)
                .setCustomHeaders(MaasModelBuilder.createBuilder().scene("s1").toHeaders())
                .setCustomHeader("X-Trace", "t1").build();
        var model = new DefaultChatModelBuilder(options).build();
        assertEquals(ModelProvider.OPEN_AI, model.provider());
        // Request parameters override the options: the model name, a 50-token cap, a stop word,
        // tool choice, JSON output, thinking off and an extra seed field.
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
        // top_p was never set, yet it is sent as 1.0, while the unset frequency penalty is left
        // out.
        assertEquals(1.0, body.get("top_p").asDouble());
        assertEquals(0.5, body.get("presence_penalty").asDouble());
        assertFalse(body.has("frequency_penalty"));
        assertEquals(50, body.get("max_tokens").asInt());
        assertEquals("END", body.at("/stop/0").asText());
        assertEquals("auto", body.get("tool_choice").asText());
        assertEquals("json_object", body.at("/response_format/type").asText());
        // asBoolean(true) makes a missing field read as true, so only an explicit false passes.
        assertFalse(body.get("enable_thinking").asBoolean(true));
        assertEquals(7, body.get("seed").asInt());
        // A plain call must not carry a stream flag.
        assertFalse(body.has("stream"));

        // A two-token cap makes the stub cut the answer to two words and report LENGTH. With no
        // model name in the request, the options' gpt-4o is sent.
        ChatResponse cut = model.chat(ChatRequest.builder().messages(List.of(new UserMessage("one two three four")))
                .parameters(DefaultChatRequestParameters.builder().maxOutputTokens(2).build()).build());
        assertEquals("one two", cut.aiMessage().text());
        assertEquals(FinishReason.LENGTH, cut.finishReason());
        assertEquals("gpt-4o", last().body().get("model").asText());
    }

    /** A stream of several deltas joining into the whole answer, with usage and finish reason; the body sent. */
    static JsonNode checkStream(ModelOptions options) {
        // Used for every style. It expects several deltas, and their concatenation, the complete
        // text and the stub's usage of 4, 4 and 8 must all agree.
        Collected collected = stream(options, request(List.of(new UserMessage("stream these four words"))));
        assertNull(collected.error);
        assertTrue(collected.deltas.size() > 1, collected.deltas.toString());
        assertEquals("stream these four words", String.join("", collected.deltas));
        assertEquals("stream these four words", collected.complete.aiMessage().text());
        assertEquals(FinishReason.STOP, collected.complete.finishReason());
        assertEquals(new TokenUsage(4, 4, 8), collected.complete.tokenUsage());
        assertNotNull(collected.complete.metadata().id());
        return last().body();
    }

    /**
     * A tool call answer (called and streamed alike), then the round with its result; gives the
     * body of that round.
     */
    static JsonNode checkToolRound(ModelOptions options) {
        // The list is mutable because the tool-call answer and its result are appended for the
        // second round.
        List<ChatMessage> messages = new ArrayList<>(List.of(new UserMessage("Use get_weather for {\"city\":\"Paris\"}")));
        ChatResponse call = new DefaultChatModelBuilder(options).build().chat(request(messages, WEATHER));
        assertEquals(FinishReason.TOOL_EXECUTION, call.finishReason());
        ToolExecutionRequest tool = call.aiMessage().toolExecutionRequests().get(0);
        assertEquals("get_weather", tool.name());
        assertEquals("{\"city\":\"Paris\"}", tool.arguments());

        // The same request, streamed, must yield the same tool calls as the blocking call, so the
        // streamed tool call has to be assembled into identical requests.
        Collected streamed = stream(options, request(messages, WEATHER));
        assertEquals(call.aiMessage().toolExecutionRequests(), streamed.complete.aiMessage().toolExecutionRequests());
        assertEquals(FinishReason.TOOL_EXECUTION, streamed.complete.finishReason());

        // The third request therefore holds the user text, the assistant's tool call at index 1
        // and the tool result at index 2, which the style tests inspect.
        messages.add(call.aiMessage());
        // The result carries the call's id and name so the endpoint can link it to the tool call.
        messages.add(new ToolResponseMessage(List.of(new ToolExecutionResultMessage(tool.id(), tool.name(), "sunny"))));
        ChatResponse answer = new DefaultChatModelBuilder(options).build().chat(request(messages, WEATHER));
        assertTrue(answer.aiMessage().text().matches("Tool results: get_weather=.*sunny.*"), answer.aiMessage().text());
        assertEquals(FinishReason.STOP, answer.finishReason());
        return last().body();
    }

    @Test
    void streamHandsOverDeltasThenTheWholeAnswer() {
        JsonNode body = checkStream(options(ModelStyle.OPENAI).build());
        // Streaming in OpenAI style asks the endpoint to include usage through
        // stream_options.include_usage.
        assertTrue(body.get("stream").asBoolean());
        assertTrue(body.at("/stream_options/include_usage").asBoolean());
    }

    @Test
    void imageAndPdfReachTheEndpointAsDataUrls() {
        // Both payloads are passed as ready-made data URLs and must be sent unchanged.
        String image = "data:image/png;base64,iVBORw0KGgo=";
        String pdf = "data:application/pdf;base64,JVBERi0xLjQ=";
        ChatResponse response = new DefaultChatModelBuilder(options(ModelStyle.OPENAI).build()).build()
                .chat(new UserMessage(ImageContent.from(image)), new UserMessage(PdfFileContent.from(pdf)),
                        new UserMessage("describe both"));

        assertEquals("describe both", response.aiMessage().text());
        JsonNode messages = last().body().get("messages");
        assertEquals(image, messages.at("/0/content/0/image_url/url").asText());
        // The PDF goes as a part of type file, not as an image.
        assertEquals("file", messages.at("/1/content/0/type").asText());
        assertEquals(pdf, messages.at("/1/content/0/file/file_data").asText());
    }

    @Test
    void toolCallAndToolResultRound() {
        JsonNode body = checkToolRound(options(ModelStyle.OPENAI).build());
        JsonNode function = body.at("/tools/0/function");
        assertEquals("get_weather", function.get("name").asText());
        assertEquals("string", function.at("/parameters/properties/city/type").asText());
        JsonNode sent = body.get("messages");
        String id = sent.at("/1/tool_calls/0/id").asText();
        // call_1 is the id the stub gave the tool call, and the tool message must repeat it.
        assertEquals("call_1", id);
        assertEquals("tool", sent.at("/2/role").asText());
        assertEquals(id, sent.at("/2/tool_call_id").asText());
    }

    @Test
    void azureUsesTheDeploymentPathAndApiKeyHeader() {
        var model = new DefaultChatModelBuilder(options(ModelStyle.AZURE).build()).build();
        assertEquals(ModelProvider.AZURE_OPEN_AI, model.provider());
        assertEquals("hi azure", model.chat(new UserMessage("hi azure")).aiMessage().text());
        ModelServer.Received received = last();
        // Azure addresses a deployment named after the model, adds the api-version query, and
        // sends the key as api-key instead of a bearer token.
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
        // Exactly one more request shows that a 401 is not retried.
        assertEquals(before + 1, server.requests().size());

        // When streaming, the failure reaches onError as the same HttpException, and
        // onCompleteResponse is never called.
        Collected collected = stream(options, request(List.of(new UserMessage("hi"))));
        assertEquals(401, ((HttpException) collected.error).statusCode());
        assertNull(collected.complete);
    }

    @Test
    void retriesOn5xxAnd429AndStopsAtTheTimeout() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 503 on the first attempt, 429 on the second and a success on the third, counting
        // each attempt.
        flaky.createContext("/flaky/chat/completions", ex -> {
            ex.getRequestBody().readAllBytes();
            int attempt = attempts.incrementAndGet();
            byte[] bytes = (attempt == 1 ? "{\"error\":\"busy\"}" : attempt == 2 ? "{\"error\":\"slow down\"}"
                    : "{\"id\":\"c1\",\"choices\":[{\"message\":{\"content\":\"ok\",\"reasoning_content\":\"hmm\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(attempt == 1 ? 503 : attempt == 2 ? 429 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // Sleeps past the client timeout, so the client must give up on its own.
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
            // No model style is set, so the default must post to the base plus
            // /flaky/chat/completions, the path the handler listens on.
            ModelOptions options = ModelOptions.builder().baseUrl(base + "/flaky").apiKey("k").model("m").build();
            AiMessage ok = new DefaultChatModelBuilder(options).build().chat(ChatRequest.builder()
                    .messages(List.of(new UserMessage("hi")))
                    .parameters(DefaultChatRequestParameters.builder().reasoningContentAsThinking(true).build()).build())
                    .aiMessage();
            assertEquals("ok", ok.text());
            assertEquals("hmm", ok.thinking());
            // Three attempts means both the 503 and the 429 were retried under the default retry
            // limit.
            assertEquals(3, attempts.get());

            attempts.set(0);
            // With one retry allowed, the 503 is retried and the 429 on the second attempt is
            // thrown: two attempts in all.
            ModelOptions once = ModelOptions.builder().baseUrl(base + "/flaky").apiKey("k").model("m").maxRetries(1)
                    .setMetadata("app", "demo").build();
            HttpException e = assertThrows(HttpException.class,
                    () -> new DefaultChatModelBuilder(once).build().chat(new UserMessage("hi")));
            assertEquals(429, e.statusCode());
            assertEquals(2, attempts.get());
            // A copy with other sampling values keeps the retries and the metadata.
            attempts.set(0);
            // The copy only changes temperature, yet it still stops after two attempts and keeps
            // the metadata.
            ModelOptions copy = once.copy(Map.of("temperature", 0.2));
            assertThrows(HttpException.class, () -> new DefaultChatModelBuilder(copy).build().chat(new UserMessage("hi")));
            assertEquals(2, attempts.get());
            assertEquals(Map.of("app", "demo"), copy.getMetadata());

            // With timeout 300 and no retries, the call must fail in under one second, well before
            // the handler's 1500 ms sleep ends.
            ModelOptions slow = ModelOptions.builder().baseUrl(base + "/slow").apiKey("k").model("m")
                    .timeout(300L).maxRetries(0).build();
            long start = System.nanoTime();
            assertThrows(RuntimeException.class, () -> new DefaultChatModelBuilder(slow).build().chat(new UserMessage("hi")));
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
        } finally {
            // Stops the throwaway server even when an assertion fails.
            flaky.stop(0);
        }
    }

    static final String IMAGE = "data:image/png;base64,iVBORw0KGgo=";

    /**
     * Shared by the Anthropic and Gemini tests: a system message, an image message and a text
     * message, answered with the stub's usage of 5, 3 and 8.
     */
    static ChatResponse callWithSystemAndImage(ModelOptions options) {
        ChatResponse response = new DefaultChatModelBuilder(options).build().chat(new SystemMessage("Be brief."),
                new UserMessage(ImageContent.from(IMAGE)), new UserMessage("what is this"));
        assertEquals("what is this", response.aiMessage().text());
        assertEquals(FinishReason.STOP, response.finishReason());
        assertEquals(new TokenUsage(5, 3, 8), response.tokenUsage());
        return response;
    }

    @Test
    void anthropicStyle() {
        ModelOptions options = options(ModelStyle.ANTHROPIC).model("claude-x").build();
        assertEquals(ModelProvider.ANTHROPIC, new DefaultChatModelBuilder(options).build().provider());
        assertEquals("msg_claude-x", callWithSystemAndImage(options).metadata().id());
        ModelServer.Received received = last();
        assertEquals("/v1/messages", received.path());
        assertEquals("test-key", received.header("x-api-key"));
        assertEquals("2023-06-01", received.header("anthropic-version"));
        JsonNode body = received.body();
        // Anthropic takes the system text as a top-level field rather than as a message.
        assertEquals("Be brief.", body.get("system").asText());
        // max_tokens is sent as 4096 though the options set none, while top_p is left out.
        assertEquals(4096, body.get("max_tokens").asInt());
        assertFalse(body.has("top_p"));
        // The image and text user messages are merged into one message with two content parts. The
        // image data URL is split into media_type and bare base64 data.
        assertEquals(1, body.get("messages").size());
        assertEquals("image/png", body.at("/messages/0/content/0/source/media_type").asText());
        assertEquals("iVBORw0KGgo=", body.at("/messages/0/content/0/source/data").asText());
        assertEquals("what is this", body.at("/messages/0/content/1/text").asText());

        assertTrue(checkStream(options).get("stream").asBoolean());

        body = checkToolRound(options);
        // The tool round checks the schema's required list, the tool_use block with parsed
        // arguments, and the matching tool_use_id on the result.
        assertEquals("city", body.at("/tools/0/input_schema/required/0").asText());
        assertEquals("tool_use", body.at("/messages/1/content/0/type").asText());
        assertEquals("Paris", body.at("/messages/1/content/0/input/city").asText());
        assertEquals(body.at("/messages/1/content/0/id").asText(), body.at("/messages/2/content/0/tool_use_id").asText());
    }

    @Test
    void geminiStyle() {
        // maxTokens 100 must appear as generationConfig.maxOutputTokens, and temperature 0.7 is
        // sent though the options set none.
        ModelOptions options = options(ModelStyle.GEMINI).model("gemini-x").maxTokens(100).build();
        assertEquals(ModelProvider.GOOGLE_AI_GEMINI, new DefaultChatModelBuilder(options).build().provider());
        assertEquals("gemini-x", callWithSystemAndImage(options).metadata().modelName());
        ModelServer.Received received = last();
        // Gemini puts the model and the action in the path and the key in x-goog-api-key.
        assertEquals("/v1beta/models/gemini-x:generateContent", received.path());
        assertEquals("test-key", received.header("x-goog-api-key"));
        JsonNode body = received.body();
        // The system text goes in systemInstruction, and the two user messages become one content
        // with the image as inlineData followed by the text.
        assertEquals("Be brief.", body.at("/systemInstruction/parts/0/text").asText());
        assertEquals("image/png", body.at("/contents/0/parts/0/inlineData/mimeType").asText());
        assertEquals("what is this", body.at("/contents/0/parts/1/text").asText());
        assertEquals(100, body.at("/generationConfig/maxOutputTokens").asInt());
        assertEquals(0.7, body.at("/generationConfig/temperature").asDouble());

        checkStream(options);
        // Streaming uses the streamGenerateContent action with server-sent events.
        assertTrue(last().path().endsWith(":streamGenerateContent?alt=sse"));

        body = checkToolRound(options);
        assertEquals("get_weather", body.at("/tools/0/functionDeclarations/0/name").asText());
        // The tool call is replayed as a model turn with a functionCall whose args are parsed
        // JSON, and the result is replayed as a functionResponse.
        assertEquals("model", body.at("/contents/1/role").asText());
        assertEquals("Paris", body.at("/contents/1/parts/0/functionCall/args/city").asText());
        assertEquals("sunny", body.at("/contents/2/parts/0/functionResponse/response/content").asText());
    }
}
