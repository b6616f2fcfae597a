package kd.ai.nova.core.tool.selector;

import java.util.List;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.util.Ordered;

/**
 * Picks the tools offered to the model for one request from the candidate list. Selectors run in
 * ascending {@link #getOrder()}, each on what the previous one kept.
 */
public interface ToolSelector extends Ordered {

    /**
     * @return the candidates to keep (a subset of {@code candidates})
     */
    List<ToolCallback> select(List<ToolCallback> candidates, ToolSelectContext context);

    @Override
    default int getOrder() {
        return 0;
    }
}
