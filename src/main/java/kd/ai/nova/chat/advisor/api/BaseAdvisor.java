/*
 * Advisor written as two hooks: before changes the request on its way to the model and after
 * changes each response on its way back. The default adviseCall and adviseStream run before, the
 * rest of the chain, then after; a stream runs before on getScheduler(), since before may block
 * (for example by calling a model itself), and after on every chunk. before runs with
 * ChatMemoryContext set to the request's conversation, on whichever thread it runs.
 */
package kd.ai.nova.chat.advisor.api;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.core.memory.ChatMemoryContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public interface BaseAdvisor extends CallAdvisor, StreamAdvisor {

    ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain);

    ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain);

    @Override
    default ChatClientResponse adviseCall(ChatClientRequest chatClientRequest, CallAdvisorChain callAdvisorChain) {
        ChatClientRequest processed = ChatMemoryContext.withConversationId(chatClientRequest.conversationId(),
                () -> before(chatClientRequest, callAdvisorChain));
        return after(callAdvisorChain.nextCall(processed), callAdvisorChain);
    }

    @Override
    default Flux<ChatClientResponse> adviseStream(ChatClientRequest chatClientRequest, StreamAdvisorChain streamAdvisorChain) {
        return Mono.just(chatClientRequest)
                .publishOn(getScheduler())
                .map(request -> ChatMemoryContext.withConversationId(request.conversationId(),
                        () -> before(request, streamAdvisorChain)))
                .flatMapMany(streamAdvisorChain::nextStream)
                .map(response -> after(response, streamAdvisorChain));
    }

    default Scheduler getScheduler() {
        return getDefaultScheduler();
    }

    /**
     * A scheduler on which blocking work is allowed.
     */
    static Scheduler getDefaultScheduler() {
        return Schedulers.boundedElastic();
    }
}
