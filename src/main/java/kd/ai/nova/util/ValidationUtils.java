/*
 * Checks arguments and returns them unchanged, so a check can wrap an assignment.
 */
package kd.ai.nova.util;

/**
 * Value checks that return the checked value and throw {@link IllegalArgumentException} naming it.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    public static <T> T ensureNotNull(T object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
        return object;
    }

    public static Integer ensureGreaterThanZero(Integer i, String name) {
        // The null test comes first so the unboxing in the comparison never sees null. Zero itself
        // is rejected.
        if (i == null || i <= 0) {
            throw new IllegalArgumentException(name + " must be greater than zero, but is: " + i);
        }
        return i;
    }

    public static double ensureBetween(Double d, double min, double max, String name) {
        // Both bounds are inclusive: with min 0 and max 1, 1.0 passes and 1.1 throws.
        if (d == null || d < min || d > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ", but is: " + d);
        }
        return d;
    }
}
