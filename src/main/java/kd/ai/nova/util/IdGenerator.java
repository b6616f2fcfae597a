package kd.ai.nova.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide ids that grow with the clock: millisecond time times 1000, moved past the last id
 * handed out, so ids stay unique and ordered within one process.
 */
public final class IdGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    private IdGenerator() {
    }

    public static Long getNextId() {
        long now = System.currentTimeMillis() * 1000;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }
}
