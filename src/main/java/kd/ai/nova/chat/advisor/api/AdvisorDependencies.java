/*
 * Lets an advisor name the other advisor classes it requires.
 */
package kd.ai.nova.chat.advisor.api;

import java.util.List;

public interface AdvisorDependencies {
    List<Class<? extends Advisor>> getRequiredAdvisors();
}
