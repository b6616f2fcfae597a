/*
 * Blocking chain: nextCall passes a request to the next advisor and returns its response,
 * getCallAdvisors lists the advisors, and copy returns a chain built from the given advisor.
 */
package kd.ai.nova.chat.advisor.api;

import java.util.List;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;

public interface CallAdvisorChain extends AdvisorChain {
    ChatClientResponse nextCall(ChatClientRequest chatClientRequest);

    List<CallAdvisor> getCallAdvisors();

    CallAdvisorChain copy(CallAdvisor callAdvisor);
}
