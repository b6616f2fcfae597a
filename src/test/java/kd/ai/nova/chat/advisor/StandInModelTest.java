package kd.ai.nova.chat.advisor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.ModelStyle;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.ModelServer;

/** The stand-in model server and what the advisor tests share. */
abstract class StandInModelTest {

    static ModelServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ModelServer.start(0, "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static ModelOptions options() {
        return ModelOptions.builder().modelStyle(ModelStyle.OPENAI).baseUrl("http://127.0.0.1:" + server.port() + "/v1")
                .apiKey("test-key").model("gpt-4o").build();
    }

    static JsonNode lastBody() {
        List<ModelServer.Received> all = server.requests();
        return all.get(all.size() - 1).body();
    }

    /** The messages of a request body, each as role:content. */
    static List<String> messages(JsonNode body) {
        List<String> sent = new ArrayList<>();
        body.get("messages").forEach(m -> sent.add(m.get("role").asText() + ":" + m.path("content").asText("")));
        return sent;
    }

    static List<String> tools(JsonNode body) {
        List<String> names = new ArrayList<>();
        body.path("tools").forEach(t -> names.add(t.at("/function/name").asText()));
        return names;
    }

    /** The final answer of a call, or the joined text of every chunk of a stream. */
    static String answer(ChatClient.ChatClientRequestSpec spec, boolean stream) {
        if (!stream) {
            return spec.call().aiMessage().text();
        }
        return spec.stream().map(c -> Objects.toString(c.aiMessage().text(), "")).collect(Collectors.joining()).block();
    }

    public static class Clock {
        @Tool(name = "clock", description = "The time of day")
        public String now() {
            return "noon";
        }
    }

    public static class Weather {
        @Tool(name = "weather", description = "The weather in a city")
        public String weather(@ToolParam(name = "city") String city) {
            return "sunny in " + city;
        }
    }

    /**
     * Stands for a model that asks for more after seeing tool results (the stand-in answers tool
     * results with text): it adds a user message after them, at most the given number of times.
     * It runs inside the tool loop, ahead of the other advisors.
     */
    static class Nudge implements BaseAdvisor {
        private final String text;
        private int times;

        Nudge(String text, int times) {
            this.text = text;
            this.times = times;
        }

        @Override
        public ChatClientRequest before(ChatClientRequest request, AdvisorChain chain) {
            List<ChatMessage> messages = new ArrayList<>(request.chatRequest().messages());
            if (times <= 0 || !(messages.get(messages.size() - 1) instanceof ToolExecutionResultMessage)) {
                return request;
            }
            times--;
            messages.add(new UserMessage(text));
            return request.mutate().chatRequest(request.chatRequest().mutable().messages(messages).build()).build();
        }

        @Override
        public ChatClientResponse after(ChatClientResponse response, AdvisorChain chain) {
            return response;
        }

        @Override
        public int getOrder() {
            return ToolCallAdvisor.builder().build().getOrder() + 200;
        }
    }
}
