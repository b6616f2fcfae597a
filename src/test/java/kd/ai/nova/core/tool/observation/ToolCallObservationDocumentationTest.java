/*
 * Checks that a tool-call observation built from TOOL_CALL with the default convention passes its
 * name, contextual name, tool result and tool key values to a registered handler. The handler
 * copies what it sees into a map when the observation stops, and the test reads that map after
 * observe returns. The result is set on the context inside the observed block, before the stop, so
 * the handler can see it.
 */
package kd.ai.nova.core.tool.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.common.KeyValue;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolCallObservationDocumentationTest {

    @Test
    void observesAToolCallWithTheDefaultConvention() {
        Map<String, String> seen = new HashMap<>();
        ObservationRegistry registry = ObservationRegistry.create();
        // The handler collects only in onStop, so it sees the context in its final state. Because
        // supportsContext returns true, it receives every observation that this registry starts.
        registry.observationConfig().observationHandler(new ObservationHandler<>() {
            @Override
            public void onStop(Observation.Context context) {
                seen.put("name", context.getName() + " / " + context.getContextualName());
                // The cast holds because the supplier given to observation() below always yields
                // this ToolCallObservationContext.
                seen.put("result", ((ToolCallObservationContext) context).getToolResult());
                for (KeyValue kv : context.getAllKeyValues()) {
                    seen.put(kv.getKey(), kv.getValue());
                }
            }

            @Override
            public boolean supportsContext(Observation.Context context) {
                return true;
            }
        });
        ToolCallObservationContext context = ToolCallObservationContext.builder()
                .toolName("weather").toolDescription("Gives the weather").toolArguments("{\"city\":\"Oslo\"}").build();

        // No custom convention is passed, so the default convention supplies the names and key
        // values that the assertions expect.
        String result = ToolCallObservationDocumentation.TOOL_CALL
                .observation(null, new DefaultToolCallObservationConvention(), () -> context, registry)
                .observe(() -> {
                    context.setToolResult("sunny");
                    return "sunny";
                });

        assertEquals("sunny", result);
        // The low-level name is fixed, and the contextual name adds the tool name to tool_call.
        assertEquals("nova.tool.call / tool_call weather", seen.get("name"));
        assertEquals("sunny", seen.get("result"));
        assertEquals("weather", seen.get("nova_ai.tool.name"));
        assertEquals("Gives the weather", seen.get("nova_ai.tool.description"));
    }
}
