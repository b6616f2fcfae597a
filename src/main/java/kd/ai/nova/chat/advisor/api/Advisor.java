/*
 * Base type for all advisors: it is ordered, is named by its simple class name by default, and
 * defines the chat memory order constant.
 */
package kd.ai.nova.chat.advisor.api;

import kd.ai.nova.util.Ordered;

public interface Advisor extends Ordered {
    int DEFAULT_CHAT_MEMORY_PRECEDENCE_ORDER = Integer.MIN_VALUE + 1000;

    default String getName() {
        return this.getClass().getSimpleName();
    }
}
