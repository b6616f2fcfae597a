package kd.ai.nova.core.tool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only view of the request context handed to a tool call.
 */
public class ToolContext {

    private final Map<String, Object> context;

    public ToolContext(Map<String, Object> context) {
        this.context = Collections.unmodifiableMap(context == null ? new HashMap<>() : new HashMap<>(context));
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
