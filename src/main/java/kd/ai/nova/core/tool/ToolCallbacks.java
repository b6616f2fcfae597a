/*
 * Flattens a mix of tool sources into one array of callbacks. Each source goes through collect,
 * which recurses into collections and arrays, passes callbacks and providers through, and scans
 * any other object for tool methods. Nulls are skipped at every level, so from() with null or only
 * nulls gives an empty array.
 */
package kd.ai.nova.core.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;

/**
 * Turns tool objects into callbacks: callbacks and providers pass through, collections and arrays
 * are flattened, and any other object contributes its {@code @Tool} methods.
 */
public final class ToolCallbacks {

    private ToolCallbacks() {
    }

    public static ToolCallback[] from(Object... sources) {
        List<ToolCallback> callbacks = new ArrayList<>();
        if (sources != null) {
            for (Object source : sources) {
                collect(source, callbacks);
            }
        }
        return callbacks.toArray(new ToolCallback[0]);
    }

    private static void collect(Object source, List<ToolCallback> callbacks) {
        if (source == null) {
            return;
        }
        // The checks run in order, so an object that is both a ToolCallback and a provider is
        // added once, as a callback.
        if (source instanceof ToolCallback) {
            callbacks.add((ToolCallback) source);
        } else if (source instanceof ToolCallbackProvider) {
            // Provider callbacks are added as returned, without further flattening; duplicates are
            // not removed anywhere here.
            callbacks.addAll(Arrays.asList(((ToolCallbackProvider) source).getToolCallbacks()));
        } else if (source instanceof Collection) {
            for (Object element : (Collection<?>) source) {
                collect(element, callbacks);
            }
        } else if (source instanceof Object[]) {
            for (Object element : (Object[]) source) {
                collect(element, callbacks);
            }
        } else {
            ToolCallback[] methodCallbacks = MethodToolCallbackProvider.builder().toolObjects(source).build().getToolCallbacks();
            // An object with no @Tool methods makes the whole call throw instead of being skipped.
            if (methodCallbacks.length == 0) {
                throw new IllegalArgumentException("No @Tool methods found on " + source.getClass().getName());
            }
            callbacks.addAll(Arrays.asList(methodCallbacks));
        }
    }
}
