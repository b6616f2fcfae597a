/*
 * Checks tracing and metrics for chat calls, tool loops, streams, failures and a caller-written
 * embedding model, with a ModelServer on a local port answering the OpenAI-style requests. Each
 * chat request stores its trace in the global storage from ObservationFactory, keyed by a
 * conversation id given through client(). trace() polls that storage until the conversation's
 * trace leaves UNSET, and span() and tree() pick out the parts to compare. Other tests build their
 * own ObservationRegistry with NovaTraceLoggingHandler or meter handlers and tie observations to a
 * trace through NovaTraceContext.
 */
package kd.ai.nova.observation;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.ModelStyle;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.chat.advisor.observation.AdvisorObservationConfigurer;
import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.core.model.embedding.EmbeddingModel;
import kd.ai.nova.core.model.embedding.observation.DefaultEmbeddingObservationConvention;
import kd.ai.nova.core.model.embedding.observation.EmbeddingObservationContext;
import kd.ai.nova.core.model.embedding.observation.EmbeddingObservationDocumentation;
import kd.ai.nova.core.model.embedding.observation.EmbeddingObservationHandler;
import kd.ai.nova.core.model.output.Response;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.http.client.HttpException;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.NovaTraceLoggingHandler;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;
import kd.ai.nova.util.IdGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

/** Traces live in the global storage, so each test finds its own by a conversation id of its own. */
class TracingTest {

    /**
     * Started once on a free port and accepts test-key; the failure tests expect any other key to
     * be refused with HTTP 401.
     */
    static ModelServer server;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        server = ModelServer.start(0, "test-key");
        // The full endpoint that names each HTTP span in the trees below.
        url = "http://127.0.0.1:" + server.port() + "/v1/chat/completions";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A public class whose annotated method is registered as the only tool. Its fixed reply lets
     * the assertions compare tool results exactly.
     */
    public static class Weather {
        @Tool(name = "weather", description = "The weather in a city")
        public String weather(@ToolParam(name = "city") String city) {
            return "sunny in " + city;
        }
    }

    /**
     * Returns the builder, so tests can add advisors, tools or a registry before build. The agent
     * name tracer appears in every trace.
     */
    static ChatClient.Builder client(String apiKey, String conversationId) {
        return ChatClient.builder(ModelOptions.builder().modelStyle(ModelStyle.OPENAI)
                .baseUrl("http://127.0.0.1:" + server.port() + "/v1").apiKey(apiKey).model("gpt-4o").build())
                .agentName("tracer").conversationId(conversationId);
    }

    static ChatClient toolClient(String conversationId) {
        return client("test-key", conversationId).defaultAdvisors(ToolCallAdvisor.builder().build())
                .defaultTools(new Weather()).build();
    }

    /** The stored trace of a conversation once its request completed (a stream completes after its last chunk). */
    static TraceData trace(String conversationId) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 s. A trace still UNSET is open, so it
        // is skipped until it completes.
        for (int i = 0; i < 100; i++) {
            for (TraceData t : ObservationFactory.getTraceStorage().getAll()) {
                if (conversationId.equals(t.getConversationId()) && t.getStatusCode() != StatusCode.UNSET) {
                    return t;
                }
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only satisfies the method's return type.
        return fail("no completed trace of " + conversationId);
    }

    static SpanData span(TraceData trace, String name) {
        // Takes the first span with that name; orElseThrow fails the test when there is none.
        return trace.getSpans().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    static String tree(TraceData trace) {
        // Removes durations such as " (12ms)", so the trees compare the same on every run.
        return trace.toTreeString().replaceAll(" \\(\\d+ms\\)", "");
    }

    @Test
    void aCallIsTracedWithItsAdvisorModelAndHttpSpans() throws Exception {
        client("test-key", "trace-call").build().request().user("hello there").call();

        TraceData trace = trace("trace-call");
        assertEquals(StatusCode.OK, trace.getStatusCode());
        assertEquals("tracer", trace.getAgentName());
        assertEquals("hello there", trace.getQuery());
        assertTrue(trace.getEndTime() >= trace.getStartTime() && trace.getStartTime() > 0);
        assertEquals(trace.getEndTime() - trace.getStartTime(), trace.getDuration());
        // The model server reports 2 input and 2 output tokens, and the total of 4 is their sum.
        assertEquals(List.of(2L, 2L, 4L), List.of(trace.getInputTokens(), trace.getOutputTokens(), trace.getTotalTokens()));
        // endsWith skips the header line, which holds ids and times that change per run.
        assertTrue(tree(trace).endsWith(" agent=tracer status=OK\n"
                + "└── call [INTERNAL]\n"
                + "    └── OPEN_AI[gpt-4o] [CLIENT]\n"
                + "        └── POST " + url + " [CLIENT]\n"), tree(trace));
        // The three nodes are the call, model and HTTP spans shown in the tree.
        assertEquals(3, trace.buildTree().getTotalNodeCount());

        SpanData model = span(trace, "OPEN_AI[gpt-4o]");
        assertEquals("OPEN_AI", model.getAttribute("nova_ai.system"));
        assertTrue(model.getAttribute("input").toString().contains("hello there"));
        // The output contains the user text because the server's reply contains it.
        assertTrue(model.getAttribute("output").toString().contains("hello there"));
        assertEquals(4, model.getAttributeAsLong("nova_ai.usage.total_tokens", 0));
        assertEquals(200, span(trace, "POST " + url).getAttribute("http.response.status_code"));
    }

    @Test
    void theInMemoryStorageTakesTracesFromSeveralThreads() throws Exception {
        // Four threads each save 20,000 traces into storage built with 10, and every save is
        // followed by a check that the storage never holds more than 10. done.get rethrows any
        // assertion failure from a worker thread.
        InMemoryTraceDataStorage storage = new InMemoryTraceDataStorage(10);
        Callable<Void> requests = () -> {
            for (int i = 0; i < 20_000; i++) {
                storage.saveTraceStart(TraceData.builder().internalRequestId(IdGenerator.getNextId()).build(), null);
                assertTrue(storage.getAll().size() <= 10);
            }
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (Future<Void> done : pool.invokeAll(Collections.nCopies(4, requests))) {
            done.get();
        }
        pool.shutdown();
    }

    @Test
    void aToolLoopIsTracedAsIterationsHoldingTheToolCalls() throws Exception {
        // The user text names the tool and its JSON arguments. The tool span below shows that the
        // loop ran weather with them.
        toolClient("trace-tools").request().user("weather {\"city\":\"Paris\"}").call();

        TraceData trace = trace("trace-tools");
        // The first call asks for the tool. Iteration 0 runs the tool and then makes the second
        // call, which holds its own model and HTTP spans.
        assertTrue(tree(trace).endsWith("status=OK\n"
                + "└── ToolCallAdvisor [INTERNAL]\n"
                + "    ├── call [INTERNAL]\n"
                + "    │   └── OPEN_AI[gpt-4o] [CLIENT]\n"
                + "    │       └── POST " + url + " [CLIENT]\n"
                + "    └── ToolCallIteration#0 [INTERNAL]\n"
                + "        ├── weather [INTERNAL]\n"
                + "        └── call [INTERNAL]\n"
                + "            └── OPEN_AI[gpt-4o] [CLIENT]\n"
                + "                └── POST " + url + " [CLIENT]\n"), tree(trace));
        SpanData tool = span(trace, "weather");
        assertEquals("weather", tool.getAttribute("nova_ai.tool.name"));
        assertEquals("{\"city\":\"Paris\"}", tool.getAttribute("tool.arguments"));
        assertEquals("sunny in Paris", tool.getAttribute("tool.result"));
        // The iteration's output lists each tool name with its result in this fixed form.
        assertEquals("[{ \"tool\": \"weather\", \"result\": \"sunny in Paris\" }]",
                span(trace, "ToolCallIteration#0").getAttribute("output"));
    }

    @Test
    void aStreamedToolLoopCompletesItsTraceOkOnceTheStreamEnds() throws Exception {
        // blockLast returns after the last chunk; trace() then waits for the request to complete.
        toolClient("trace-stream").request().user("weather {\"city\":\"Oslo\"}").stream().blockLast();

        TraceData trace = trace("trace-stream");
        assertEquals(StatusCode.OK, trace.getStatusCode());
        // 9 spans: the advisor, iteration and tool spans, plus two each of call, model and HTTP,
        // as in the tree of the tool-loop test.
        assertEquals(9, trace.getSpans().size());
        assertTrue(trace.getSpans().stream().allMatch(s -> s.getStatus().isOk()), trace.getSpans().toString());
        assertTrue(trace.getOutput().contains("Tool results: weather=sunny in Oslo"), trace.getOutput());
    }

    @Test
    void aFailedCallOrStreamLeavesTheTraceAndItsSpansError() throws Exception {
        ChatClient wrongKey = client("wrong", "trace-failed").build();
        assertThrows(HttpException.class, () -> wrongKey.request().user("hi").call());
        // The second request overrides the conversation id, so the stream gets its own trace.
        assertThrows(HttpException.class, () -> wrongKey.request().conversationId("trace-failed-stream").user("hi").stream().blockLast());

        for (String conversationId : List.of("trace-failed", "trace-failed-stream")) {
            TraceData trace = trace(conversationId);
            assertEquals(StatusCode.ERROR, trace.getStatusCode());
            // Call, model and HTTP spans; each is an error carrying the 401 status and exactly one
            // event for the failure.
            assertEquals(3, trace.getSpans().size());
            for (SpanData span : trace.getSpans()) {
                assertTrue(span.isError(), span.toString());
                assertTrue(span.getStatus().getDescription().contains("HTTP 401"), span.toString());
                assertEquals(1, span.getEvents().size());
            }
        }
    }

    @Test
    void aFailedObservationIsCountedDownOnceSoItsOpenParentHoldsTheTrace() {
        ObservationRegistry registry = ObservationRegistry.create();
        // Only the trace logging handler is registered, so the spans reach the trace storage and
        // nothing else.
        registry.observationConfig().observationHandler(new NovaTraceLoggingHandler());
        ObservationDataRequest request = ObservationFactory.getTraceStorage().getRequestContext();
        Long id = request.getInternalRequestId();
        // The trace is bound to the current request id. putTo stores it in the parent's context,
        // and children started inside the parent's scope join the same trace.
        NovaTraceContext traceContext = NovaTraceContext.create(id, "trace-pending", "tracer", "test", request.getContext());
        Observation.Context parentContext = new Observation.Context();
        traceContext.putTo(parentContext);
        // Started here but stopped only at the end, so it stays open across the child's failure
        // and the completion call.
        Observation parent = Observation.start("parent", () -> parentContext, registry);
        try (Observation.Scope scope = parent.openScope()) {
            // observe records the child's error, stops the child and rethrows the exception, which
            // assertThrows catches.
            assertThrows(IllegalStateException.class, () -> Observation.createNotStarted("child", registry).observe(() -> {
                throw new IllegalStateException("boom");
            }));
        }
        // The request is marked complete while the parent is still open.
        traceContext.requestComplete(StatusCode.OK);

        TraceData open = ObservationFactory.getTraceStorage().getTrace(id, null);
        // Still UNSET because the open parent holds the trace. The failed child is recorded as an
        // error under the root span.
        assertEquals(StatusCode.UNSET, open.getStatusCode());
        assertTrue(open.getChildSpans(open.getRootSpans().get(0).getSpanId()).get(0).isError());
        parent.stop();
        // Stopping the parent completes the trace with the OK status given earlier.
        assertEquals(StatusCode.OK, ObservationFactory.getTraceStorage().getTrace(id, null).getStatusCode());
    }

    static double invocations(MeterRegistry meters, String advisor, boolean success) {
        // find returns null when no counter has these tags, which counts as 0.
        Counter counter = meters.find("nova.ai.advisor.invocations").tag("advisor_name", advisor)
                .tag("success", String.valueOf(success)).counter();
        return counter == null ? 0 : counter.count();
    }

    @Test
    void advisorMetricsCountEachAdvisorsSuccessesAndFailuresOnce() {
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        // The configurer adds advisor metrics for the given meter registry to a fresh
        // ObservationRegistry.
        ObservationRegistry registry = AdvisorObservationConfigurer.create().observationRegistry(ObservationRegistry.create())
                .meterRegistry(meters).build().getObservationRegistry();
        client("test-key", "metrics").observationRegistry(registry).defaultAdvisors(ToolCallAdvisor.builder().build())
                .defaultTools(new Weather()).build().request().user("weather {\"city\":\"Rome\"}").call();
        ChatClient wrongKey = client("wrong", "metrics-failed").observationRegistry(registry).build();
        assertThrows(HttpException.class, () -> wrongKey.request().user("hi").call());

        // The tool loop runs one ToolCallAdvisor and two model calls, so call succeeds twice; the
        // wrong key adds one failed call.
        assertEquals(1, invocations(meters, "ToolCallAdvisor", true));
        assertEquals(2, invocations(meters, "call", true));
        assertEquals(1, invocations(meters, "call", false));

        // With no registry given, the configurer makes one that counts too.
        SimpleMeterRegistry ownMeters = new SimpleMeterRegistry();
        // No ObservationRegistry is given here, only the meter registry.
        ObservationRegistry own = AdvisorObservationConfigurer.create().meterRegistry(ownMeters).build().getObservationRegistry();
        client("test-key", "metrics-own").observationRegistry(own).build().request().user("hi").call();
        assertEquals(1, invocations(ownMeters, "call", true));
    }

    /** A caller's embedding model: vectors of text length and word count, observed per call. */
    static class WordEmbeddingModel implements EmbeddingModel {
        /**
         * The registry whose handlers see each embedding observation.
         */
        final ObservationRegistry registry;
        /**
         * Put into every embedding context, so the spans land in that trace.
         */
        final NovaTraceContext trace;

        WordEmbeddingModel(ObservationRegistry registry, NovaTraceContext trace) {
            this.registry = registry;
            this.trace = trace;
        }

        @Override
        public Response<List<Embedding>> embedAll(List<TextSegment> segments) {
            // segmentCount and provider become the span's attributes, its name and the words
            // provider tag on the counters.
            EmbeddingObservationContext context = EmbeddingObservationContext.builder()
                    .segmentCount(segments.size()).provider("words").build();
            // Attaches the trace before the observation starts, so the span is recorded under it.
            trace.putTo(context);
            return EmbeddingObservationDocumentation.EMBEDDING_MODEL_OPERATION
                    .observation(null, new DefaultEmbeddingObservationConvention(), () -> context, registry)
                    .observe(() -> {
                        int words = 0;
                        List<Embedding> vectors = new java.util.ArrayList<>();
                        for (TextSegment segment : segments) {
                            if (segment.text().isBlank()) {
                                // Throwing inside observe makes the observation record a failure
                                // and rethrow, which gives the success=false counter and the error
                                // span.
                                throw new IllegalArgumentException("blank text");
                            }
                            // Trims and then splits on runs of whitespace: one two gives 2 and
                            // three gives 1.
                            int count = segment.text().trim().split("\\s+").length;
                            words += count;
                            // A vector of text length and word count, so one two gives [7, 2].
                            vectors.add(Embedding.from(new float[] {segment.text().length(), count}));
                        }
                        // Input and total tokens both equal the word count (3 here) and output is
                        // 0, which the token counters below check.
                        Response<List<Embedding>> response = new Response<>(vectors, new TokenUsage(words, 0, words), null);
                        // Set before observe returns, so the handlers can read the token usage
                        // when the observation stops.
                        context.setResponse(response);
                        return response;
                    });
        }
    }

    @Test
    void anObservedEmbeddingGivesCountersTokensAndASpan() {
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        ObservationRegistry registry = ObservationRegistry.create();
        registry.observationConfig().observationHandler(new EmbeddingObservationHandler(meters))
                .observationHandler(new NovaTraceLoggingHandler());
        ObservationDataRequest request = ObservationFactory.getTraceStorage().getRequestContext();
        NovaTraceContext trace = NovaTraceContext.create(request.getInternalRequestId(), "trace-embedding", "tracer",
                "test", request.getContext());
        EmbeddingModel model = new WordEmbeddingModel(registry, trace);

        // Two segments give two vectors and 3 words, the 3 input and total tokens counted below.
        assertEquals(2, model.embedAll(List.of(TextSegment.from("one two"), TextSegment.from("three"))).content().size());
        // A single blank text makes the model throw; the success=false count of 1 below shows that
        // embed reached this model's embedAll.
        assertThrows(IllegalArgumentException.class, () -> model.embed(" "));

        assertEquals(1, meters.get("nova.ai.embedding.invocations").tags("provider", "words", "success", "true").counter().count());
        assertEquals(1, meters.get("nova.ai.embedding.invocations").tags("provider", "words", "success", "false").counter().count());
        assertEquals(3, meters.get("nova.ai.embedding.tokens").tags("token_type", "input").counter().count());
        assertEquals(3, meters.get("nova.ai.embedding.tokens").tags("token_type", "total").counter().count());
        List<SpanData> spans = ObservationFactory.getTraceStorage().getTrace(request.getInternalRequestId(), null).getSpans();
        // Two spans in order: the successful embedAll first, then the failed embed.
        assertEquals(2, spans.size());
        SpanData ok = spans.get(0);
        assertEquals("words embedding", ok.getName());
        assertTrue(ok.getStatus().isOk());
        assertEquals("embedding", ok.getAttribute("nova_ai.operation.name"));
        assertEquals("words", ok.getAttribute("nova_ai.system"));
        // The segment count of the first call, given as segmentCount in the context.
        assertEquals(2, ok.getAttribute("embedding.segments"));
        assertTrue(spans.get(1).isError());
    }
}
