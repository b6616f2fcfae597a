/*
 * Supplies Micrometer's names and tags for tool call observations. The observation name is fixed
 * at construction, the contextual name comes from the tool name, the tool name and operation type
 * become low-cardinality tags, and the description becomes a high-cardinality tag. Each
 * per-context method asserts the context is non-null before reading it.
 */
package kd.ai.nova.core.tool.observation;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import kd.ai.nova.core.tool.observation.ToolCallObservationDocumentation.HighCardinalityKeyNames;
import kd.ai.nova.core.tool.observation.ToolCallObservationDocumentation.LowCardinalityKeyNames;
import kd.ai.nova.util.Assert;

/**
 * Names a tool call observation {@code nova.tool.call} ("tool_call &lt;tool&gt;" in traces) and tags it
 * with the operation and tool name, plus the tool description when known. Arguments and results
 * stay on the context only.
 */
public class DefaultToolCallObservationConvention implements ToolCallObservationConvention {

    public static final String DEFAULT_NAME = "nova.tool.call";

    /**
     * Taken as-is from the one-argument constructor, with no check.
     */
    private final String name;

    public DefaultToolCallObservationConvention() {
        this(DEFAULT_NAME);
    }

    public DefaultToolCallObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContextualName(ToolCallObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        // For example, a tool named "weather" gives "tool_call weather".
        return "tool_call " + context.getToolName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(ToolCallObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        return KeyValues.of(KeyValue.of(LowCardinalityKeyNames.AI_OPERATION_TYPE, "tool_call"),
                KeyValue.of(LowCardinalityKeyNames.TOOL_NAME, context.getToolName()));
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(ToolCallObservationContext context) {
        Assert.notNull(context, "context cannot be null");
        // Without a description the high-cardinality set is empty, so no description tag is added.
        if (context.getToolDescription() == null) {
            return KeyValues.empty();
        }
        return KeyValues.of(KeyValue.of(HighCardinalityKeyNames.TOOL_DESCRIPTION, context.getToolDescription()));
    }
}
