/*
 * Keeps traces and their spans in process memory, keyed by internal request id, and drops the
 * oldest entry once a fixed capacity is reached. Two insertion-ordered maps share the same keys:
 * traces holds each TraceData record and spanLists holds its span list. saveTraceStart creates
 * both entries, saveSpan and updateSpan only touch ids that already have a list, and
 * updateTraceEnd folds the span list into totals on the trace. getTrace and getAll rebuild each
 * trace with its spans attached, while delete and eviction remove from both maps together so the
 * maps stay aligned.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.util.IdGenerator;

/**
 * 基于内存的 TraceData 存储实现
 * <p>
 * 使用 LinkedHashMap 实现 FIFO 淘汰机制：
 * - 当数量超过 maxSize 时，自动移除最旧的条目
 * - 使用 LinkedHashMap 保持插入顺序，通过移除第一个条目实现淘汰
 */
public class InMemoryTraceDataStorage implements TraceDataStorage {

    /**
     * 默认最大存储数量
     */
    private static final int DEFAULT_MAX_SIZE = 100;

    /**
     * 最大存储数量
     */
    private final int maxSize;

    /**
     * TraceData 存储（使用 LinkedHashMap 保持插入顺序）
     */
    private final Map<Long, TraceData> traces = new LinkedHashMap<>();

    /**
     * SpanData 列表存储（内部使用）
     */
    private final Map<Long, List<SpanData>> spanLists = new LinkedHashMap<>();

    /**
     * 创建存储实例，最大存储数量为 100
     */
    public InMemoryTraceDataStorage() {
        // Delegates so that the default capacity of 100 passes through the same check as an
        // explicit value.
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * 创建存储实例
     * @param maxSize 最大存储数量
     */
    public InMemoryTraceDataStorage(int maxSize) {
        // A zero or negative capacity falls back to 100, so new InMemoryTraceDataStorage(-5) holds
        // at most 100 traces.
        this.maxSize = maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE;
    }

    @Override
    public ObservationDataRequest getRequestContext() {
        // Each call draws a new internal id from IdGenerator and a new trace id from SpanData, and
        // reads or changes nothing in this storage.
        Long internalRequestId = IdGenerator.getNextId();
        String traceId = SpanData.generateTraceId();

        Map<String, Object> context = new HashMap<>(1);
        return new ObservationDataRequest(internalRequestId, traceId, "", context);
    }

    @Override
    public synchronized void saveTraceStart(TraceData traceData, Map<String, Object> logContext) {
        // A trace without an internal request id is ignored, because that id is the key for both
        // maps.
        if (traceData == null || traceData.getInternalRequestId() == null) {
            return;
        }

        // 如果超过最大数量，移除最旧的条目（第一个）
        if (traces.size() >= maxSize) {
            // Eviction happens before insertion: with maxSize 2 holding A and B, saving C first
            // removes A, which leaves B and C.
            removeFirstEntry();
        }

        // 添加新记录
        traces.put(traceData.getInternalRequestId(), traceData);
        // Every stored trace starts with an empty span list. saveSpan appends only when this list
        // exists, so spans for unknown or evicted ids are dropped.
        spanLists.put(traceData.getInternalRequestId(), new ArrayList<>());
    }

    /**
     * 移除第一个条目（FIFO 淘汰最旧的记录）
     */
    private void removeFirstEntry() {
        if (traces.isEmpty()) {
            return;
        }

        // LinkedHashMap 的迭代器返回插入顺序的第一个元素
        Long firstKey = traces.keySet().iterator().next();
        // Removing the same key from spanLists keeps both maps holding the same ids.
        traces.remove(firstKey);
        spanLists.remove(firstKey);
    }

    @Override
    public synchronized void updateTraceEnd(Long internalRequestId, long endTime, StatusCode statusCode, Map<String, Object> logContext) {
        if (internalRequestId == null) {
            return;
        }

        TraceData trace = traces.get(internalRequestId);
        List<SpanData> spans = spanLists.get(internalRequestId);

        if (trace != null) {
            // 更新基本字段
            trace.setEndTime(endTime);
            // A null status is stored as UNSET through convertStatusCode.
            trace.setStatusCode(convertStatusCode(statusCode));

            // 计算总耗时
            long duration = endTime - trace.getStartTime();
            // Duration is the end time minus the stored start time, in whatever unit both use; for
            // example, a start of 1000 and an end of 1250 give 250.
            trace.setDuration(duration);

            // 从 Span 中读取总token数据
            if (spans != null) {
                // Totals are recomputed from all spans on every call rather than added to earlier
                // values, so calling this twice gives the same totals. A span that lacks a token
                // attribute adds 0.
                long inputTokens = 0;
                long outputTokens = 0;
                long totalTokens = 0;
                String output = null;

                for (SpanData span : spans) {
                    // 累加 token 数据
                    inputTokens += span.getAttributeAsLong("nova_ai.usage.input_tokens", 0L);
                    outputTokens += span.getAttributeAsLong("nova_ai.usage.output_tokens", 0L);
                    totalTokens += span.getAttributeAsLong("nova_ai.usage.total_tokens", 0L);

                    // 获取最终输出（取最后一个带 output 的 span）
                    Object outputAttr = span.getAttribute("output");
                    // Later spans overwrite earlier ones, so the output comes from the last span
                    // in list order that has a non-null output. With outputs "a", none and "b",
                    // the trace gets "b"; if no span has an output, the trace gets null.
                    if (outputAttr != null) {
                        output = outputAttr.toString();
                    }
                }

                // 设置聚合后的token数据
                trace.setInputTokens(inputTokens);
                trace.setOutputTokens(outputTokens);
                trace.setTotalTokens(totalTokens);
                trace.setOutput(output);
            }
        }
    }

    @Override
    public synchronized void saveSpan(Long internalRequestId, SpanData spanData, Map<String, Object> logContext) {
        if (internalRequestId == null || spanData == null) {
            return;
        }

        // Spans are appended in call order, which is the order getTrace returns them and the order
        // updateTraceEnd scans them for output.
        List<SpanData> spans = spanLists.get(internalRequestId);
        if (spans != null) {
            spans.add(spanData);
        }
    }

    @Override
    public synchronized void updateSpan(Long internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext) {
        if (internalRequestId == null || spanId == null || spanData == null) {
            return;
        }

        List<SpanData> spans = spanLists.get(internalRequestId);
        if (spans == null) {
            return;
        }

        // Only the first span whose id matches is replaced, and it keeps its position; if no span
        // matches, nothing is added.
        for (int i = 0; i < spans.size(); i++) {
            SpanData existing = spans.get(i);
            if (spanId.equals(existing.getSpanId())) {
                spans.set(i, spanData);
                break;
            }
        }
    }

    @Override
    public synchronized TraceData getTrace(Long internalRequestId, Map<String, Object> logContext) {
        TraceData trace = traces.get(internalRequestId);
        if (trace != null) {
            List<SpanData> spans = spanLists.get(internalRequestId);
            // Builds a new TraceData from the stored fields and attaches the current spans,
            // instead of returning the stored object.
            TraceData.Builder builder = TraceData.builder()
                    .traceId(trace.getTraceId())
                    .internalRequestId(trace.getInternalRequestId())
                    .query(trace.getQuery())
                    .conversationId(trace.getConversationId())
                    .source(trace.getSource())
                    .agentName(trace.getAgentName())
                    .startTime(trace.getStartTime())
                    .endTime(trace.getEndTime())
                    .statusCode(trace.getStatusCode())
                    .output(trace.getOutput())
                    .inputTokens(trace.getInputTokens())
                    .outputTokens(trace.getOutputTokens())
                    .totalTokens(trace.getTotalTokens())
                    .duration(trace.getDuration());

            if (spans != null) {
                for (SpanData span : spans) {
                    builder.addSpan(span);
                }
            }

            return builder.build();
        }
        return null;
    }

    @Override
    public synchronized SpanData getSpan(Long internalRequestId, String spanId, Map<String, Object> logContext) {
        // Searches in list order and returns the stored span instance itself, or null when the
        // request id or the span id is not found.
        List<SpanData> spans = spanLists.get(internalRequestId);
        if (spans != null) {
            for (SpanData span : spans) {
                if (spanId.equals(span.getSpanId())) {
                    return span;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized TraceData getTracesByTraceId(String traceId, Map<String, Object> logContext) {
        if (traceId == null) {
            return null;
        }

        // Scans stored traces in insertion order and returns the first one with this trace id.
        // Unlike getTrace, this returns the stored object as it is, without the rebuild that
        // attaches spans.
        return traces.values().stream()
                .filter(t -> traceId.equals(t.getTraceId()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public synchronized void delete(Long internalRequestId, Map<String, Object> logContext) {
        // Removes the entry from both maps; an unknown id changes nothing.
        traces.remove(internalRequestId);
        spanLists.remove(internalRequestId);
    }

    /**
     * 获取当前存储的所有追踪数据（包含各自的 span 列表）
     * @return TraceData 列表
     */
    @Override
    public synchronized List<TraceData> getAll() {
        // Produces one rebuilt trace per stored entry, oldest first, using the same field copy as
        // getTrace.
        List<TraceData> result = new ArrayList<>();
        for (Map.Entry<Long, TraceData> entry : traces.entrySet()) {
            Long internalRequestId = entry.getKey();
            TraceData trace = entry.getValue();
            List<SpanData> spans = spanLists.get(internalRequestId);

            TraceData.Builder builder = TraceData.builder()
                    .traceId(trace.getTraceId())
                    .internalRequestId(trace.getInternalRequestId())
                    .query(trace.getQuery())
                    .conversationId(trace.getConversationId())
                    .source(trace.getSource())
                    .agentName(trace.getAgentName())
                    .startTime(trace.getStartTime())
                    .endTime(trace.getEndTime())
                    .statusCode(trace.getStatusCode())
                    .output(trace.getOutput())
                    .inputTokens(trace.getInputTokens())
                    .outputTokens(trace.getOutputTokens())
                    .totalTokens(trace.getTotalTokens())
                    .duration(trace.getDuration());

            if (spans != null) {
                for (SpanData span : spans) {
                    builder.addSpan(span);
                }
            }

            result.add(builder.build());
        }
        return result;
    }

    /**
     * 转换状态码
     */
    private kd.ai.nova.observation.trace.StatusCode convertStatusCode(TraceDataStorage.StatusCode statusCode) {
        // Maps the storage-level status onto the trace model's StatusCode; null and any unmatched
        // value become UNSET.
        if (statusCode == null) {
            return kd.ai.nova.observation.trace.StatusCode.UNSET;
        }
        switch (statusCode) {
            case OK:
                return kd.ai.nova.observation.trace.StatusCode.OK;
            case ERROR:
                return kd.ai.nova.observation.trace.StatusCode.ERROR;
            default:
                return kd.ai.nova.observation.trace.StatusCode.UNSET;
        }
    }
}
