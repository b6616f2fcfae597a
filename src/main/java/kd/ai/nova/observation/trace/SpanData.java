/*
 * One span of a trace: ids (W3C sized: 32 hex for a trace, 16 for a span), kind, type, name,
 * start and end times in epoch milliseconds, status, attributes, exception events and its place
 * in the tree (depth, hierarchy path, index). It is mutable: the trace handler keeps the same
 * instance in the observation and in the storage and completes it when the span ends.
 */
package kd.ai.nova.observation.trace;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Spans are made only through Builder, because the constructor is private. The getters for
 * attributes, events and hierarchyPath return the span's own mutable collections, so changes made
 * through them change the span itself.
 */
public class SpanData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final SpanKind spanKind;
    private final SpanType spanType;
    /**
     * name, endTime, status and depth are the only reassignable fields; everything else is fixed
     * when the span is built.
     */
    private String name;
    private final long startTime;
    private long endTime;
    /**
     * Holds UNSET until setStatus is called.
     */
    private Status status = Status.UNSET;
    private final Map<String, Object> attributes;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private int depth;
    private final List<String> hierarchyPath;
    private final Long internalId;
    private final Long internalRequestId;
    private final int index;

    private SpanData(Builder builder) {
        this.traceId = builder.traceId;
        this.spanId = builder.spanId;
        this.parentSpanId = builder.parentSpanId;
        this.spanKind = builder.spanKind;
        this.spanType = builder.spanType;
        this.name = builder.name;
        this.startTime = builder.startTime;
        // Copied into a fresh HashMap, so a null or read-only builder map still gives a map that
        // addAttribute can write to. Later changes to the builder's map also do not reach the
        // span.
        this.attributes = builder.attributes != null ? new HashMap<>(builder.attributes) : new HashMap<>();
        this.depth = builder.depth;
        // The path is copied the same way, and a null path becomes an empty list.
        this.hierarchyPath = builder.hierarchyPath != null ? new ArrayList<>(builder.hierarchyPath) : new ArrayList<>();
        this.internalId = builder.internalId;
        this.internalRequestId = builder.internalRequestId;
        this.index = builder.index;
    }

    public static String generateTraceId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Two random 64-bit values, each formatted as 16 zero-padded lowercase hex digits, make
        // the 32-character id; for example, 255 becomes 00000000000000ff. Negative longs print as
        // their two's-complement hex, so no minus sign appears.
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    public static String generateSpanId() {
        // One random long gives the 16-hex-digit span id, padded and formatted the same way.
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public SpanKind getSpanKind() {
        return spanKind;
    }

    public SpanType getSpanType() {
        return spanType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * End minus start, or 0 while the span has not ended.
     */
    public long getDurationMillis() {
        // endTime stays 0 until setEndTime runs, and 0 is read as not ended. A start of 1000 and
        // an end of 1250 give 250.
        return endTime > 0 ? endTime - startTime : 0;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isError() {
        // A null status counts as no error.
        return status != null && status.isError();
    }

    public boolean isRootSpan() {
        // Both null and the empty string mean no parent, which matches the empty parent id that
        // ObservationDataRequest uses for none.
        return parentSpanId == null || parentSpanId.isEmpty();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * The attribute as a long: any Number converts, anything else (or nothing) gives the default.
     */
    public long getAttributeAsLong(String key, long defaultValue) {
        Object value = attributes.get(key);
        // A Double 2.9 gives 2 by truncation, while a String "5" or a missing key gives the
        // default.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void addAttributes(Map<String, Object> values) {
        // A null map is ignored, and keys already present are overwritten by the new values.
        if (values != null) {
            attributes.putAll(values);
        }
    }

    /**
     * Records an exception event: type, message and stack trace, with the time it was recorded.
     */
    public void addException(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes the full trace, including causes, into the in-memory writer.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // LinkedHashMap keeps the keys in insertion order wherever the event is serialized or
        // printed.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", "exception");
        event.put("time", System.currentTimeMillis());
        event.put("exception.type", throwable.getClass().getName());
        // getMessage can return null, and that null is stored as is.
        event.put("exception.message", throwable.getMessage());
        event.put("exception.stacktrace", stackTrace.toString());
        // Events are only ever appended here; nothing in this class removes them.
        events.add(event);
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public List<String> getHierarchyPath() {
        return hierarchyPath;
    }

    public Long getInternalId() {
        return internalId;
    }

    public Long getInternalRequestId() {
        return internalRequestId;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Leaves out the trace id, attributes, events and tree position.
        return "SpanData{name='" + name + "', spanId='" + spanId + "', parentSpanId='" + parentSpanId
                + "', kind=" + spanKind + ", type=" + spanType + ", status=" + status
                + ", durationMillis=" + getDurationMillis() + '}';
    }

    public static class Builder {
        private String traceId;
        private String spanId;
        private String parentSpanId;
        private SpanKind spanKind;
        private SpanType spanType;
        private String name;
        /**
         * If never set it stays 0, and getDurationMillis then returns the raw end time.
         */
        private long startTime;
        private Map<String, Object> attributes;
        private int depth;
        private List<String> hierarchyPath;
        private Long internalId;
        private Long internalRequestId;
        private int index;

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder spanId(String spanId) {
            this.spanId = spanId;
            return this;
        }

        /**
         * Null and empty both make the built span a root.
         */
        public Builder parentSpanId(String parentSpanId) {
            this.parentSpanId = parentSpanId;
            return this;
        }

        public Builder spanKind(SpanKind spanKind) {
            this.spanKind = spanKind;
            return this;
        }

        public Builder spanType(SpanType spanType) {
            this.spanType = spanType;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder attributes(Map<String, Object> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder depth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder hierarchyPath(List<String> hierarchyPath) {
            this.hierarchyPath = hierarchyPath;
            return this;
        }

        public Builder internalId(Long internalId) {
            this.internalId = internalId;
            return this;
        }

        public Builder internalRequestId(Long internalRequestId) {
            this.internalRequestId = internalRequestId;
            return this;
        }

        public Builder index(int index) {
            this.index = index;
            return this;
        }

        /**
         * Each call makes a new span with its own copies of the attributes and the path, so one
         * Builder can build several spans that do not share those collections.
         */
        public SpanData build() {
            return new SpanData(this);
        }
    }
}
