/*
 * Observation context of one advisor run: the advisor's name and order, the request it received
 * and, once it returns, its response (for a stream, the joined response). The trace handler finds
 * the request's trace through the request's context.
 */
package kd.ai.nova.chat.advisor.observation;

import io.micrometer.observation.Observation;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;

public class AdvisorObservationContext extends Observation.Context {

    private final String advisorName;
    private final int order;
    private final ChatClientRequest chatClientRequest;
    private ChatClientResponse chatClientResponse;

    public AdvisorObservationContext(String advisorName, int order, ChatClientRequest chatClientRequest) {
        this.advisorName = advisorName;
        this.order = order;
        this.chatClientRequest = chatClientRequest;
    }

    public String getAdvisorName() {
        return advisorName;
    }

    public int getOrder() {
        return order;
    }

    public ChatClientRequest getChatClientRequest() {
        return chatClientRequest;
    }

    public ChatClientResponse getChatClientResponse() {
        return chatClientResponse;
    }

    public void setChatClientResponse(ChatClientResponse chatClientResponse) {
        this.chatClientResponse = chatClientResponse;
    }
}
