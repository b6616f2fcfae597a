/*
 * Streaming chain: nextStream passes a request onward and yields a Flux of responses. The chain
 * also lists its stream advisors and can be copied from a given advisor.
 */
package kd.ai.nova.chat.advisor.api;

import java.util.List;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;

import reactor.core.publisher.Flux;

public interface StreamAdvisorChain extends AdvisorChain {
    Flux<ChatClientResponse> nextStream(ChatClientRequest chatClientRequest);

    List<StreamAdvisor> getStreamAdvisors();

    StreamAdvisorChain copy(StreamAdvisor streamAdvisor);
}
