/*
 * What a trace storage hands a new request: the internal request id its trace is stored under,
 * a trace id, a parent span id (empty for none) and a context map that travels with the trace
 * into every storage call (for logging).
 */
package kd.ai.nova.observation;

import java.util.Map;

public class ObservationDataRequest {
    private final Long internalRequestId;
    private final String traceId;
    private final String parentSpanId;
    private final Map<String, Object> context;

    public ObservationDataRequest(Long internalRequestId, String traceId, String parentSpanId,
                                  Map<String, Object> context) {
        this.internalRequestId = internalRequestId;
        this.traceId = traceId;
        this.parentSpanId = parentSpanId;
        this.context = context;
    }

    public Long getInternalRequestId() {
        return internalRequestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
