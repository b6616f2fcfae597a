/*
 * Checks that MethodToolCallbackProvider turns @Tool methods into ToolCallbacks. A method's
 * @ToolParam arguments, but not its ToolContext, form the parameter schema, and required=false
 * keeps a parameter out of the required list. A call's JSON arguments are bound to the parameters
 * and the return value is written back as JSON. A throwing method surfaces as
 * ToolExecutionException, and ToolCallbacks.from flattens callbacks, providers and collections of
 * tool objects.
 */
package kd.ai.nova.core.tool.method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.execution.DefaultToolExecutionExceptionProcessor;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.exceptions.ToolExecutionException;

class MethodToolCallbackProviderTest {

    public static class Tools {

        /**
         * builtIn = true is read back from the callback's metadata. The ToolContext parameter is
         * not part of the schema.
         */
        @Tool(name = "order_total", description = "Totals an order", builtIn = true)
        public Total total(@ToolParam(name = "item_prices", description = "prices") List<Integer> prices,
                           @ToolParam(name = "express", required = false) Boolean express,
                           ToolContext toolContext) {
            // express adds 5: prices [3,4] give 7, or 12 when express is true.
            int sum = prices.stream().mapToInt(Integer::intValue).sum() + (Boolean.TRUE.equals(express) ? 5 : 0);
            return new Total(sum, (String) toolContext.getContext().get("user"));
        }

        /**
         * No name is given, and the test finds this tool as "fail".
         */
        @Tool(description = "Always fails")
        public String fail(@ToolParam(name = "reason") String reason) {
            throw new NovaException("cannot do it: " + reason);
        }
    }

    /**
     * Public fields are what the result JSON shows. A null user is left out, as in {"sum":12}.
     */
    public static class Total {
        public int sum;
        public String user;

        Total(int sum, String user) {
            this.sum = sum;
            this.user = user;
        }
    }

    /**
     * Returns the first callback with that name, or fails the test with the missing name.
     */
    private static ToolCallback named(ToolCallback[] callbacks, String name) {
        for (ToolCallback callback : callbacks) {
            if (callback.name().equals(name)) {
                return callback;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void describesBindsAndRunsAnnotatedMethods() {
        ToolCallback[] callbacks = MethodToolCallbackProvider.builder().toolObjects(new Tools()).build().getToolCallbacks();
        ToolCallback total = named(callbacks, "order_total");

        Map<String, Map<String, Object>> properties = total.getToolSpecification().parameters().properties();
        // Properties follow the parameter order, and the ToolContext parameter is absent.
        assertEquals(List.of("item_prices", "express"), List.copyOf(properties.keySet()));
        assertEquals("array", properties.get("item_prices").get("type"));
        assertEquals(Map.of("type", "integer"), properties.get("item_prices").get("items"));
        assertEquals("boolean", properties.get("express").get("type"));
        // Only item_prices is required, since express has required = false.
        assertEquals(List.of("item_prices"), total.getToolSpecification().parameters().required());
        assertTrue(total.getToolMetadata().builtIn());
        assertFalse(named(callbacks, "fail").getToolMetadata().builtIn());

        // The tool reads "user" from the context map, so it appears in the result.
        String json = total.call("{\"item_prices\":[3,4]}", new ToolContext(Map.of("user", "ann")));
        assertEquals("{\"sum\":7,\"user\":\"ann\"}", json);
        // A ToolContext with a null map leaves user null, and the field is omitted from the JSON.
        assertEquals("{\"sum\":12}", total.call("{\"item_prices\":[3,4],\"express\":true}", new ToolContext(null)));
    }

    @Test
    void aThrowingToolBecomesToolExecutionExceptionWithItsMessage() {
        ToolCallback fail = named(ToolCallbacks.from(new Tools()), "fail");

        // The tool's NovaException is kept as the cause of the ToolExecutionException.
        ToolExecutionException e = assertThrows(ToolExecutionException.class, () -> fail.call("{\"reason\":\"no stock\"}"));
        assertInstanceOf(NovaException.class, e.getCause());
        // The default processor turns the exception into the tool's own message, without a prefix.
        assertEquals("cannot do it: no stock", DefaultToolExecutionExceptionProcessor.builder().build().process(e));
        // Arguments that are not JSON also fail as ToolExecutionException.
        assertThrows(ToolExecutionException.class, () -> fail.call("not json"));
    }

    @Test
    void toolCallbacksFromFlattensCallbacksProvidersAndCollections() {
        ToolCallback fail = named(ToolCallbacks.from(new Tools()), "fail");
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder().toolObjects(new Tools()).build();

        // 1 single callback + 2 from the provider + 2 from the Tools object in the list = 5.
        assertEquals(5, ToolCallbacks.from(fail, provider, List.of(new Tools())).length);
        // An object with no @Tool methods is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ToolCallbacks.from("no tools here"));
    }
}
