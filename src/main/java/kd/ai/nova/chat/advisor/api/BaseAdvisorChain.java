/*
 * Joins the blocking call chain and the streaming chain into one type.
 */
package kd.ai.nova.chat.advisor.api;

public interface BaseAdvisorChain extends CallAdvisorChain, StreamAdvisorChain {
}
