/*
 * The advisor chain a request runs through. Advisors are sorted by getOrder (ties keep the order
 * they were pushed in) and split into call and stream advisors. A chain is immutable: it points at
 * the next advisor of each list, and handing the request on makes a chain that points one further,
 * so copy(advisor), the chain after that advisor, gives the same result however often it is used.
 * Each advisor runs inside an observation of an AdvisorObservationContext (name, order, request,
 * then response). For a stream the observation is carried in the Reactor context, so an inner
 * advisor's observation gets its outer one as parent on whatever thread it runs.
 */
package kd.ai.nova.chat.advisor;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.ChatClientResponseAggregator;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.chat.advisor.api.BaseAdvisorChain;
import kd.ai.nova.chat.advisor.api.CallAdvisor;
import kd.ai.nova.chat.advisor.api.CallAdvisorChain;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.chat.advisor.observation.AdvisorObservationContext;
import kd.ai.nova.util.Assert;

import reactor.core.publisher.Flux;

public class DefaultAroundAdvisorChain implements BaseAdvisorChain {

    /**
     * Name of every advisor observation; the advisor's name is its contextual name.
     */
    public static final String OBSERVATION_NAME = "nova.ai.advisor";

    /**
     * Reactor context key of the observation of the stream advisor that is running.
     */
    public static final String PARENT_OBSERVATION_KEY = DefaultAroundAdvisorChain.class.getName() + ".observation";

    /**
     * The advisor lists are immutable and shared by every chain derived from one build.
     */
    private final ObservationRegistry observationRegistry;
    private final List<CallAdvisor> callAdvisors;
    private final List<StreamAdvisor> streamAdvisors;
    /**
     * The position of the next advisor; a value equal to the list's size means the list is used
     * up.
     */
    private final int callIndex;
    private final int streamIndex;

    private DefaultAroundAdvisorChain(ObservationRegistry observationRegistry, List<CallAdvisor> callAdvisors,
                                      List<StreamAdvisor> streamAdvisors, int callIndex, int streamIndex) {
        this.observationRegistry = observationRegistry;
        this.callAdvisors = callAdvisors;
        this.streamAdvisors = streamAdvisors;
        this.callIndex = callIndex;
        this.streamIndex = streamIndex;
    }

    public static Builder builder(ObservationRegistry observationRegistry) {
        return new Builder(observationRegistry);
    }

    @Override
    public ChatClientResponse nextCall(ChatClientRequest chatClientRequest) {
        Assert.notNull(chatClientRequest, "the chatClientRequest cannot be null");
        // A used-up call chain throws at once, whereas a used-up stream chain returns an error
        // Flux.
        if (callIndex >= callAdvisors.size()) {
            throw new IllegalStateException("No CallAdvisors available to execute");
        }
        CallAdvisor advisor = callAdvisors.get(callIndex);
        // The rest of the chain is prepared before the advisor runs, so the advisor may call next
        // any number of times, and each call runs the remaining advisors anew.
        CallAdvisorChain next = new DefaultAroundAdvisorChain(observationRegistry, callAdvisors, streamAdvisors,
                callIndex + 1, streamIndex);
        AdvisorObservationContext context = new AdvisorObservationContext(advisor.getName(), advisor.getOrder(),
                chatClientRequest);
        // observe starts the observation, keeps it in scope while the advisor runs, records any
        // exception and stops it; the response is stored only on success.
        return Observation.createNotStarted(OBSERVATION_NAME, () -> context, observationRegistry)
                .contextualName(advisor.getName())
                .observe(() -> {
                    ChatClientResponse response = advisor.adviseCall(chatClientRequest, next);
                    context.setChatClientResponse(response);
                    return response;
                });
    }

    @Override
    public Flux<ChatClientResponse> nextStream(ChatClientRequest chatClientRequest) {
        Assert.notNull(chatClientRequest, "the chatClientRequest cannot be null");
        if (streamIndex >= streamAdvisors.size()) {
            // The failure is returned instead of thrown, so it reaches the subscriber as a signal.
            return Flux.error(new IllegalStateException("No StreamAdvisors available to execute"));
        }
        StreamAdvisor advisor = streamAdvisors.get(streamIndex);
        StreamAdvisorChain next = new DefaultAroundAdvisorChain(observationRegistry, callAdvisors, streamAdvisors,
                callIndex, streamIndex + 1);
        // Deferred so that each subscription creates its own observation and reads the parent from
        // the subscriber's Reactor context.
        return Flux.deferContextual(reactorContext -> {
            AdvisorObservationContext context = new AdvisorObservationContext(advisor.getName(), advisor.getOrder(),
                    chatClientRequest);
            Observation parent = reactorContext.getOrDefault(PARENT_OBSERVATION_KEY,
                    observationRegistry.getCurrentObservation());
            Observation observation = Observation.createNotStarted(OBSERVATION_NAME, () -> context, observationRegistry)
                    .contextualName(advisor.getName())
                    .parentObservation(parent)
                    .start();
            Flux<ChatClientResponse> responses;
            // The scope covers only the call to adviseStream that assembles the Flux, not the
            // later emission of its elements.
            try (Observation.Scope scope = observation.openScope()) {
                responses = advisor.adviseStream(chatClientRequest, next);
            } catch (RuntimeException e) {
                // A synchronous throw becomes an error Flux, so the operators below still record
                // the error and stop the observation.
                responses = Flux.error(e);
            }
            // contextWrite puts this observation into the context seen by everything upstream,
            // inner advisors included, on any thread. doFinally stops the observation on
            // completion, error or cancel.
            return new ChatClientResponseAggregator()
                    .aggregate(responses, context::setChatClientResponse)
                    .doOnError(observation::error)
                    .doFinally(signal -> observation.stop())
                    .contextWrite(ctx -> ctx.put(PARENT_OBSERVATION_KEY, observation));
        });
    }

    @Override
    public List<CallAdvisor> getCallAdvisors() {
        return callAdvisors;
    }

    @Override
    public List<StreamAdvisor> getStreamAdvisors() {
        return streamAdvisors;
    }

    @Override
    public CallAdvisorChain copy(CallAdvisor after) {
        // indexOf compares with equals. With the list [A, B, C], copy(B) resumes at C. An advisor
        // that is not in the list gives -1 + 1 = 0 and restarts from the first one. With
        // duplicates, the first match is used.
        return new DefaultAroundAdvisorChain(observationRegistry, callAdvisors, streamAdvisors,
                callAdvisors.indexOf(after) + 1, streamIndex);
    }

    @Override
    public StreamAdvisorChain copy(StreamAdvisor after) {
        return new DefaultAroundAdvisorChain(observationRegistry, callAdvisors, streamAdvisors,
                callIndex, streamAdvisors.indexOf(after) + 1);
    }

    @Override
    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }

    public static class Builder {
        private final ObservationRegistry observationRegistry;
        private final List<Advisor> advisors = new ArrayList<>();

        public Builder(ObservationRegistry observationRegistry) {
            this.observationRegistry = observationRegistry != null ? observationRegistry : ObservationRegistry.NOOP;
        }

        /**
         * The push order matters only between advisors of equal order.
         */
        public Builder push(Advisor advisor) {
            Assert.notNull(advisor, "the advisor cannot be null");
            advisors.add(advisor);
            return this;
        }

        public Builder pushAll(List<? extends Advisor> advisors) {
            Assert.notNull(advisors, "the advisors cannot be null");
            advisors.forEach(this::push);
            return this;
        }

        public DefaultAroundAdvisorChain build() {
            List<Advisor> sorted = new ArrayList<>(advisors);
            // List.sort is stable, so advisors with equal order keep their push order; lower
            // orders come first and run outermost.
            sorted.sort(Comparator.comparingInt(Advisor::getOrder));
            List<CallAdvisor> call = new ArrayList<>();
            List<StreamAdvisor> stream = new ArrayList<>();
            for (Advisor advisor : sorted) {
                // The two checks are independent, so an advisor that implements both interfaces
                // goes into both lists.
                if (advisor instanceof CallAdvisor) {
                    call.add((CallAdvisor) advisor);
                }
                if (advisor instanceof StreamAdvisor) {
                    stream.add((StreamAdvisor) advisor);
                }
            }
            // List.copyOf makes the lists unmodifiable, so the getters can return them directly;
            // both indices start at the first advisor.
            return new DefaultAroundAdvisorChain(observationRegistry, List.copyOf(call), List.copyOf(stream), 0, 0);
        }
    }
}
