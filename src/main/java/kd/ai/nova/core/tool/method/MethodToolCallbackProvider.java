/*
 * Builds tool callbacks by reflection each time getToolCallbacks is called. The builder collects
 * non-null objects and hands the provider a copy, so builder calls made after build() do not
 * change a provider that already exists. Callbacks come out in the order the objects were
 * registered, and each object's callbacks are sorted by name.
 */
package kd.ai.nova.core.tool.method;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.annotation.Tool;

/**
 * Exposes the public {@link Tool}-annotated methods of the given objects as tool callbacks, one
 * per method, ordered by object and then by tool name.
 */
public class MethodToolCallbackProvider implements ToolCallbackProvider {

    /**
     * Kept in registration order with duplicates, so an object registered twice yields its
     * callbacks twice.
     */
    private final List<Object> toolObjects;

    private MethodToolCallbackProvider(List<Object> toolObjects) {
        this.toolObjects = toolObjects;
    }

    @Override
    public ToolCallback[] getToolCallbacks() {
        List<ToolCallback> callbacks = new ArrayList<>();
        for (Object toolObject : toolObjects) {
            List<MethodToolCallback> objectCallbacks = new ArrayList<>();
            // getMethods returns public methods, inherited ones included, in no fixed order, which
            // is why the sort below is needed.
            for (Method method : toolObject.getClass().getMethods()) {
                if (method.isAnnotationPresent(Tool.class)) {
                    objectCallbacks.add(new MethodToolCallback(toolObject, method));
                }
            }
            // Sorting happens per object only: object A with tools "b" and "a", then object B with
            // "c", gives a, b, c.
            objectCallbacks.sort(Comparator.comparing(MethodToolCallback::name));
            callbacks.addAll(objectCallbacks);
        }
        return callbacks.toArray(new ToolCallback[0]);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final List<Object> toolObjects = new ArrayList<>();

        public Builder toolObjects(Object... toolObjects) {
            // A null element rejects the whole call, and nothing from it is added.
            if (toolObjects == null || Arrays.asList(toolObjects).contains(null)) {
                throw new IllegalArgumentException("toolObjects cannot be null or contain null");
            }
            this.toolObjects.addAll(Arrays.asList(toolObjects));
            return this;
        }

        public MethodToolCallbackProvider build() {
            return new MethodToolCallbackProvider(new ArrayList<>(toolObjects));
        }
    }
}
