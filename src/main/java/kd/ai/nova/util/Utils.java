/*
 * Returns the value, or the given fallback when the value is null.
 */
package kd.ai.nova.util;

public final class Utils {

    private Utils() {
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
