/*
 * Streaming counterpart of the call advisor: it turns a request into a Reactor Flux of responses
 * and can reach the rest of the chain through the stream chain argument.
 */
package kd.ai.nova.chat.advisor.api;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;

import reactor.core.publisher.Flux;

public interface StreamAdvisor extends Advisor {
    Flux<ChatClientResponse> adviseStream(ChatClientRequest chatClientRequest, StreamAdvisorChain streamAdvisorChain);
}
