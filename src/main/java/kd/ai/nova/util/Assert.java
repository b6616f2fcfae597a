/*
 * Each check returns normally when the value passes and throws otherwise, so callers use them as
 * guard lines at method entry.
 */
package kd.ai.nova.util;

/**
 * Argument checks that throw {@link IllegalArgumentException} with the given message.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void noNullElements(Object[] array, String message) {
        // A null array passes; only null elements inside it fail.
        if (array != null) {
            for (Object element : array) {
                if (element == null) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
    }

    public static void hasText(String text, String message) {
        // trim() strips only characters up to U+0020, so " \t" fails while a string of other
        // Unicode whitespace passes.
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
