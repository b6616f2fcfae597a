/*
 * Advisor for blocking calls: it takes a request and returns a response, and can reach the rest of
 * the chain through the chain argument.
 */
package kd.ai.nova.chat.advisor.api;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;

public interface CallAdvisor extends Advisor {
    ChatClientResponse adviseCall(ChatClientRequest chatClientRequest, CallAdvisorChain callAdvisorChain);
}
