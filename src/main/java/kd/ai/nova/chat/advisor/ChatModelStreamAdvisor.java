/*
 * The innermost stream advisor: it streams the request's ChatRequest from the StreamingChatModel
 * inside a CHAT_MODEL_OPERATION observation, as ChatModelCallAdvisor does for a call. Every
 * partial response becomes a chunk whose AiMessage holds the text delta; the complete response
 * becomes one last chunk with the tool calls, thinking, finish reason and usage, but no text, so
 * joining the chunks' texts gives the answer once. Each chunk carries the request's context and
 * conversation id. The model is called on a scheduler that allows blocking, since a model may
 * read its whole answer on the calling thread.
 */
package kd.ai.nova.chat.advisor;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationContext;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationConvention;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationDocumentation;
import kd.ai.nova.core.model.chat.observation.DefaultChatModelObservationConvention;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.core.model.chat.response.RequestMetadata;
import kd.ai.nova.core.model.chat.response.StreamingChatResponseHandler;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Schedulers;

public final class ChatModelStreamAdvisor implements StreamAdvisor {

    /**
     * Passed below as the default convention with a null custom convention, so this convention
     * names and tags every model observation.
     */
    private static final ChatModelObservationConvention DEFAULT_OBSERVATION_CONVENTION =
            new DefaultChatModelObservationConvention();

    private final StreamingChatModel streamingChatModel;

    public ChatModelStreamAdvisor(StreamingChatModel streamingChatModel) {
        Assert.notNull(streamingChatModel, "streamingChatModel cannot be null");
        this.streamingChatModel = streamingChatModel;
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest chatClientRequest, StreamAdvisorChain streamAdvisorChain) {
        Assert.notNull(chatClientRequest, "the chatClientRequest cannot be null");
        // Any value other than an ObservationRegistry, including no value at all, falls back to
        // NOOP, and then nothing is recorded.
        Object registryValue = chatClientRequest.context().get(ChatClientRequest.OBSERVATION_REGISTRY);
        ObservationRegistry registry = registryValue instanceof ObservationRegistry ?
                (ObservationRegistry) registryValue : ObservationRegistry.NOOP;
        // Deferred so the observation is built per subscription with that subscriber's Reactor
        // context; subscribing twice creates two observations and calls the model twice.
        return Flux.<ChatClientResponse>deferContextual(reactorContext -> {
            ChatModelObservationContext observationContext = ChatModelObservationContext.builder()
                    .chatRequest(chatClientRequest.chatRequest())
                    .provider(streamingChatModel.provider().name())
                    .build();
            Object trace = chatClientRequest.context().get(ChatClientRequest.TRACE_CHAIN_CONTEXT);
            if (trace instanceof NovaTraceContext) {
                ((NovaTraceContext) trace).putTo(observationContext);
            }
            // The parent is the enclosing stream advisor's observation, which
            // DefaultAroundAdvisorChain puts into the Reactor context; without it, the parent is
            // the observation current on the subscribing thread.
            Observation observation = ChatModelObservationDocumentation.CHAT_MODEL_OPERATION
                    .observation(null, DEFAULT_OBSERVATION_CONVENTION, () -> observationContext, registry)
                    .parentObservation(reactorContext.getOrDefault(DefaultAroundAdvisorChain.PARENT_OBSERVATION_KEY,
                            registry.getCurrentObservation()));
            return Flux.create(sink -> {
                // Shared by disposal, completion, error and a synchronous throw, so whichever
                // comes first stops the observation and the others skip it.
                AtomicBoolean ended = new AtomicBoolean();
                // FluxSink runs this on cancel as well as after completion or error; after a
                // normal end the flag is already set, so only a subscriber's cancel stops the
                // observation here.
                sink.onDispose(() -> {
                    if (ended.compareAndSet(false, true)) {
                        observation.stop();
                    }
                });
                // Started just before the model call so that its duration covers the call.
                observation.start();
                // The scope makes the observation current on this thread only while chat runs.
                try (Observation.Scope scope = observation.openScope()) {
                    streamingChatModel.chat(chatClientRequest.chatRequest(),
                            new SinkHandler(sink, chatClientRequest, observation, observationContext, ended));
                } catch (RuntimeException e) {
                    if (ended.compareAndSet(false, true)) {
                        observation.error(e);
                        observation.stop();
                    }
                    sink.error(e);
                }
            });
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public String getName() {
        // This name is also the contextual name of the chain's observation for this advisor.
        return "stream";
    }

    @Override
    public int getOrder() {
        // The largest possible order sorts this advisor last, making it the innermost. It never
        // calls the chain, so any advisor sorted after it does not run.
        return Integer.MAX_VALUE;
    }

    /**
     * Turns the model's callbacks into chunks; the observation ends once, with the complete
     * response, the error, or the subscriber's cancel.
     */
    private static final class SinkHandler implements StreamingChatResponseHandler {
        private final FluxSink<ChatClientResponse> sink;
        private final ChatClientRequest request;
        private final Observation observation;
        private final ChatModelObservationContext observationContext;
        private final AtomicBoolean ended;

        SinkHandler(FluxSink<ChatClientResponse> sink, ChatClientRequest request, Observation observation,
                    ChatModelObservationContext observationContext, AtomicBoolean ended) {
            this.sink = sink;
            this.request = request;
            this.observation = observation;
            this.observationContext = observationContext;
            this.ended = ended;
        }

        @Override
        public void onPartialResponse(String partialResponse, String messageId, boolean isLast) {
            // Null and empty deltas are dropped, so no empty chunk is emitted; isLast plays no
            // part here.
            if (partialResponse == null || partialResponse.isEmpty()) {
                return;
            }
            // The metadata of a delta chunk carries only the message id.
            sink.next(chunk(AiMessage.from(partialResponse), ChatResponseMetadata.builder().id(messageId).build()));
        }

        @Override
        public void onCompleteResponse(ChatResponse completeResponse) {
            // The complete response goes into the context before the observation stops, so the
            // convention can read usage and finish reason from it.
            observationContext.setChatResponse(completeResponse);
            AiMessage complete = completeResponse.aiMessage();
            // The text is left out on purpose, and a null AiMessage gives null thinking and tool
            // requests.
            AiMessage last = AiMessage.builder()
                    .thinking(complete != null ? complete.thinking() : null)
                    .toolExecutionRequests(complete != null ? complete.toolExecutionRequests() : null)
                    .build();
            // The last chunk is emitted before completion, and the observation stops before
            // downstream sees the completion signal.
            sink.next(chunk(last, completeResponse.metadata()));
            if (ended.compareAndSet(false, true)) {
                observation.stop();
            }
            sink.complete();
        }

        @Override
        public void onError(Throwable error) {
            if (ended.compareAndSet(false, true)) {
                observation.error(error);
                observation.stop();
            }
            // The sink fails even if the observation had already ended.
            sink.error(error);
        }

        private ChatClientResponse chunk(AiMessage aiMessage, ChatResponseMetadata metadata) {
            ChatResponse chatResponse = ChatResponse.builder()
                    .aiMessage(aiMessage)
                    .metadata(metadata)
                    .requestMetadata(RequestMetadata.builder().conversationId(request.conversationId()).build())
                    .build();
            // Every chunk carries the request's own context object.
            return ChatClientResponse.builder().chatResponse(chatResponse).context(request.context()).build();
        }
    }
}
