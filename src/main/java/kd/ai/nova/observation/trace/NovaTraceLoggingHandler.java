/*
 * Turns Micrometer observation callbacks into stored trace spans. onStart resolves the request's
 * NovaTraceContext, saves trace metadata when markStarted allows it, then builds a SpanData with
 * parent, depth, name, attributes and hierarchy path, saves it and pushes it on the span stack.
 * onStop and onError read that SpanData back from the observation context, set end time, status
 * and outputs, and update storage. The shared NovaTraceContext holds the span stack, pending
 * counter, index sequence and iteration state for one request. Static methods open and close
 * ToolCallIteration loop spans by hand on the same stack, always start before complete.
 */
package kd.ai.nova.observation.trace;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.observation.AdvisorObservationContext;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationContext;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.embedding.observation.EmbeddingObservationContext;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.observation.ToolCallObservationContext;
import kd.ai.nova.http.client.observation.HttpObservationContext;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.util.IdGenerator;
import kd.ai.nova.util.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nova Observation Handler
 * <p>
 * Listen for observation of the whole process,
 * incrementally constructing and saving the complete SpanData tree:
 * - onStart → create SpanData and save, push spanId into stack
 * - onStop → update SpanData in storage, pop span stack
 * - onError → update SpanData as failed, record exception
 * <p>
 * Key design：All spans of the same request are linked together through the span stack of NovaTraceContext.
 * Child observations resolve the same NovaTraceContext from their own context or from their parent observations,
 * 因此可以直接读写相同的 spanStack.
 * <p>
 * Instance method design: This handler can be registered to micrometer's ObservationRegistry;
 * ToolCallIteration spans are managed through its static methods.
 *
 * @see NovaTraceContext
 * @see SpanData
 * @see TraceData
 * @see TraceDataStorage
 */
public class NovaTraceLoggingHandler implements ObservationHandler<Observation.Context> {

    /**
     * Used only to log attribute-building failures, which are caught so that a serialization error
     * does not abort span storage.
     */
    private static final Logger log = LoggerFactory.getLogger(NovaTraceLoggingHandler.class);

    /**
     * 存储Observation start startTime(纳秒) key，用于accurate时长计算
     */
    private static final String START_TIME_KEY = "_nova.observation.startTimeNanos";

    /**
     * 存储当前 observation 对应的 SpanData key，onStop 时需要
     */
    private static final String SPAN_DATA_KEY = "_nova.observation.spanData";

    // ======================== ObservationHandler 接口 ========================

    @Override
    public void onStart(Observation.Context context) {
        // 记录start startTime
        context.put(START_TIME_KEY, System.nanoTime());
        // 创建 Span 并保存
        storeSpanStart(context);
    }

    /**
     * Relies on onStart having run for the same context: the span data and start time it reads
     * were stored there by onStart. If they are absent, the stop changes nothing.
     */
    @Override
    public void onStop(Observation.Context context) {
        // Yields -1 when no start time was recorded, which makes the end time fall back to the
        // current wall-clock time.
        long duration = calcDurationNanos(context);
        // 更新 Span 状态
        storeSpanStop(context, duration);
    }

    /**
     * Marks the span as failed using the context's Throwable. Micrometer calls onStop after it,
     * which keeps the error status and releases the span's pending count once.
     */
    @Override
    public void onError(Observation.Context context) {
        // Same duration rule as onStop: a missing start time gives -1.
        long duration = calcDurationNanos(context);
        // 标记 Span 错误
        storeSpanError(context, duration);
    }

    /**
     * Returning true for every type routes every registry observation here. Types without a
     * dedicated branch still get a span named after their class, with kind INTERNAL and type
     * UNSPECIFIED, provided a trace context resolves.
     */
    @Override
    public boolean supportsContext(Observation.Context context) {
        // 支持所有 observation context
        return true;
    }

    // ======================== Span 存储 ========================

    /**
     * resolveTraceContext 从 observation Context hierarchy 上溯获取 NovaTraceContext。
     * <p>
     * Load priority：
     * 1. 当前 context 自身的 _nova.observation.context Key
     * 2. AdvisorObservationContext 中 ChatClientRequest 的 _trace_chain_context
     * 3. 上溯 parentObservation 查找 _nova.observation.context Key
     * 4. 上溯 parentObservation 查找 AdvisorObservationContext → ChatClientRequest._trace_chain_context
     */
    private NovaTraceContext resolveTraceContext(Observation.Context context) {
        // 优先load context自带的 traceContext
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        // A trace context already on this context wins over any lookup. Because the branches below
        // write the result back, repeated callbacks for the same observation resolve in one step.
        if (traceCtx != null) {
            return traceCtx;
        }
        // 对于 AdvisorObservationContext，从 ChatClientRequest 的 context 中找
        if (context instanceof AdvisorObservationContext) {
            AdvisorObservationContext advCtx = (AdvisorObservationContext) context;
            if (advCtx.getChatClientRequest() != null && advCtx.getChatClientRequest().context() != null) {
                // The request context is a plain map under a different key, so the value is
                // type-checked and anything other than a NovaTraceContext is ignored.
                Object ctxFromRequest = advCtx.getChatClientRequest().context().get("_trace_chain_context");
                if (ctxFromRequest instanceof NovaTraceContext) {
                    traceCtx = (NovaTraceContext) ctxFromRequest;
                    // 写回当前 context 自身Key，后续调用可直接命中
                    traceCtx.putTo(context);
                    return traceCtx;
                }
            }
        }
        // 从父 observation Up searching
        traceCtx = resolveFromParentObservation(context);
        if (traceCtx != null) {
            // Caching the ancestor's trace context here lets onStop and onError find it directly.
            // It also lets children find it one level up.
            traceCtx.putTo(context);
            return traceCtx;
        }
        // Null makes every caller skip span work, so such observations leave nothing in storage.
        return null;
    }

    /**
     * 从父 observation Up search NovaTraceContext（最多上溯 10 层）
     */
    private NovaTraceContext resolveFromParentObservation(Observation.Context context) {
        // Starts at the direct parent and climbs through each ancestor's own parent, examining at
        // most 10 levels. A trace context higher than that is not found.
        ObservationView currentScope = context.getParentObservation();
        int maxDepth = 10;
        int depth = 0;
        while (currentScope != null && depth < maxDepth) {
            Observation.ContextView parentCtx = currentScope.getContextView();

            // 尝试直接从 context Key Get
            NovaTraceContext traceCtx = parentCtx.get("_nova.observation.context");
            // At each level the direct key is tried before the advisor-request fallback, so the
            // nearest ancestor holding either form wins.
            if (traceCtx != null) {
                return traceCtx;
            }

            // 尝试从 AdvisorObservationContext → ChatClientRequest 获取
            if (parentCtx instanceof AdvisorObservationContext) {
                AdvisorObservationContext advCtx = (AdvisorObservationContext) parentCtx;
                if (advCtx.getChatClientRequest() != null && advCtx.getChatClientRequest().context() != null) {
                    Object ctxFromRequest = advCtx.getChatClientRequest().context().get("_trace_chain_context");
                    if (ctxFromRequest instanceof NovaTraceContext) {
                        // Nothing is written back to the ancestor here; resolveTraceContext caches
                        // the result only on the starting context.
                        return (NovaTraceContext) ctxFromRequest;
                    }
                }
            }

            currentScope = parentCtx.getParentObservation();
            depth++;
        }
        return null;
    }

    /**
     * onStart 时创建 SpanData 并存入存储层。
     * <p>
     * 父 Span 解析：优先取 spanStack 中活跃的 span，否则从 observation context hierarchy 中Up遍历，找到最近祖先的 SpanData
     */
    private void storeSpanStart(Observation.Context context) {
        // Every later step needs the trace context. Without one, no span, counter or stack change
        // happens, and onStop and onError also return early because no SpanData is stored.
        NovaTraceContext traceCtx = resolveTraceContext(context);
        if (traceCtx == null) {
            // 无法解析 TraceContext，无法存储 Span
            return;
        }

        // markStarted：首次写入 Trace 元数据
        if (traceCtx.markStarted()) {
            // When markStarted reports true, the trace-level record is saved ahead of this span. A
            // null query is stored as an empty string, and the status starts as UNSET.
            TraceData traceData = TraceData.builder()
                    .traceId(traceCtx.getTraceId())
                    .internalRequestId(traceCtx.getInternalRequestId())
                    .conversationId(traceCtx.getConversationId())
                    .source(traceCtx.getSource())
                    .agentName(traceCtx.getAgentName())
                    .query(traceCtx.getQuery() != null ? traceCtx.getQuery() : "")
                    .statusCode(StatusCode.UNSET)
                    .startTime(traceCtx.getStartTimeMillis())
                    .build();
            ObservationFactory.getTraceStorage().saveTraceStart(traceData, traceCtx.getLogContext());
        }

        // 解析 parent SpanID：穿透无 Span 的 observation 层级
        String parentSpanId = resolveParentSpanId(context, traceCtx);

        // 计算 depth
        int depth = calculateDepth(context, traceCtx);

        // 解析 span 名称
        String spanName = resolveSpanName(context);

        // 构建 attributes
        Map<String, Object> attributes = buildSpanAttributes(context);

        // hierarchyPath：从 parent hierarchyPath 继承并追加当前 span name
        List<String> hierarchyPath = buildHierarchyPath(context, spanName);

        // record start startTime（纳秒）用于 duration 计算
        context.put(START_TIME_KEY, System.nanoTime());

        // 创建 SpanData
        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(resolveSpanKind(context))
                .spanType(resolveSpanType(context))
                .name(spanName)
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(depth)
                .hierarchyPath(hierarchyPath)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        // 存入 context（onStop/onError 时读取）
        context.put(SPAN_DATA_KEY, spanData);

        // 持久化到存储层
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        // Before the span is built, START_TIME_KEY is written again, so onStop's duration counts
        // from after parent, depth and attribute resolution. The same SpanData object is kept
        // under SPAN_DATA_KEY, so stop and error update it in place. It is saved before being
        // pushed, so its id is in storage once it becomes the active parent.
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());

        // 入栈：当前 span push onto span stack
        traceCtx.pushSpanStack(spanData.getSpanId());

        // 如果是 ToolCallAdvisor，标记 iteration Root Span
        if ("ToolCallAdvisor".equals(spanName)) {
            // The ToolCallAdvisor span becomes the root that startToolCallIteration parents loop
            // spans under, and storeSpanStop clears it when that span stops. The pending increment
            // that follows is balanced by the one decrement in the stop path, which also ends a
            // failed observation.
            traceCtx.setIterationRootSpanId(spanData.getSpanId());
        }

        // 递增 pendingSpans 计数器，标记该 Span 进行中
        traceCtx.incrementPending();
    }

    /**
     * onStop 时更新 SpanData，加入 endTime、attributes、status。
     */
    private void storeSpanStop(Observation.Context context, long durationNanos) {
        // The SpanData fetched here is the object built at start, so the changes below are also
        // seen by anything reading SPAN_DATA_KEY later.
        NovaTraceContext traceCtx = resolveTraceContext(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        // Either value missing means onStart stored nothing for this observation, so there is
        // nothing to update, pop or count down.
        if (traceCtx == null || spanData == null) {
            return;
        }

        // 更新结束时间（用accurate时长计算）
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));

        // 设置状态: a failed observation reaches here after onError and stays ERROR
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        // 添加output attributes
        Map<String, Object> outAttrs = buildOutputAttributes(context);
        // Output and metadata maps are built separately and merged into the attributes set at
        // start; an empty map adds nothing.
        spanData.addAttributes(outAttrs);

        // 添加元数据attributes
        Map<String, Object> metaAttrs = buildMetadataAttributes(context);
        spanData.addAttributes(metaAttrs);

        // Resolved again because chat model spans now have a response whose metadata can supply a
        // model name the request lacked. A null or empty name keeps the start-time name.
        String spanName = resolveSpanName(context);
        if (spanName != null && !spanName.isEmpty()) {
            spanData.setName(spanName);
        }

        // 持久化更新
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        // Storage is updated before the stack changes, so the saved record already has its end
        // time and status when the span stops being an active parent.
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
        // 标记 Span 不再活跃
        traceCtx.markSpanInactive(spanData.getSpanId());
        // 出栈：仅当栈顶为当前 span 时 pop
        String currentSpanId = traceCtx.peekSpanStack();
        // The span is always marked inactive but popped only when it is the top. A stop out of
        // order therefore leaves another span's entry alone, while findFirstActiveSpanInStack
        // still skips this one.
        if (spanData.getSpanId().equals(currentSpanId)) {
            traceCtx.popSpanStack();
        }

        // 清理 ToolCallIteration Root Span 标记
        if ("ToolCallAdvisor".equals(spanData.getName())) {
            // Uses the stored name, which for advisor spans is the advisor name, so the iteration
            // root is cleared when a ToolCallAdvisor span stops.
            traceCtx.setIterationRootSpanId(null);
        }

        // 递减 pendingSpans 计数器并尝试完成 trace
        traceCtx.decrementPendingAndTryComplete();
    }

    /**
     * onError 时标记 SpanData 为错误状态，record异常信息。
     */
    private void storeSpanError(Observation.Context context, long durationNanos) {
        NovaTraceContext traceCtx = resolveTraceContext(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            // As in storeSpanStop, nothing was stored at start, so there is nothing to mark
            // failed.
            return;
        }

        // 更新结束时间（用accurate时长计算）
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));

        // 设置错误状态
        Throwable throwable = context.getError();
        // Status.error receives the Throwable even when getError returns null; the exception event
        // below is added only when one exists.
        spanData.setStatus(Status.error(throwable));

        // record异常事件
        if (throwable != null) {
            spanData.addException(throwable);
        }

        // 持久化更新
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        // On error, only storage changes; the stack entry, active marking and pending count are
        // left to onStop, which Micrometer runs next.
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
    }

    // ======================== 计算与查找 ========================

    /**
     * parsing parent SpanID。
     * <p>
     * 优先从 NovaTraceContext 的 spanStack 中取第一个活跃的 span 作为 parent（反映执行顺序上的活跃 parent），
     * 若没有再Up遍历 observation hierarchy（最多 10 层）找最近祖先的 SpanData。
     */
    private String resolveParentSpanId(Observation.Context context, NovaTraceContext traceCtx) {
        // 优先从 spanStack Get活跃的 parent span（反映实际执行顺序）
        String activeSpanId = traceCtx.findFirstActiveSpanInStack();
        // The stack reflects execution order and can differ from the observation parent. For
        // example, a span started inside a manually pushed ToolCallIteration gets that iteration
        // as its parent, although no observation owns it.
        if (activeSpanId != null) {
            return activeSpanId;
        }

        // Fallback：Up遍历 observation hierarchy
        ObservationView parentScope = context.getParentObservation();
        // Fallback when no active span is on the stack: the nearest ancestor observation carrying
        // SpanData, searched up to 10 levels.
        int maxDepth = 10;
        int depth = 0;
        while (parentScope != null && depth < maxDepth) {
            Observation.ContextView parentCtx = parentScope.getContextView();
            SpanData parentSpan = parentCtx.get(SPAN_DATA_KEY);
            if (parentSpan != null) {
                return parentSpan.getSpanId();
            }
            parentScope = parentCtx.getParentObservation();
            depth++;
        }
        // Null parent means the span is stored as a root.
        return null;
    }

    /**
     * 计算 Span depth：最近 parent SpanData 的 depth + 1，找不到 parent SpanData 时为 0。
     */
    private int calculateDepth(Observation.Context context, NovaTraceContext traceCtx) {
        // Up遍历 observation hierarchy 找最近的有效 parent SpanData
        ObservationView parentScope = context.getParentObservation();
        int depth = 0;
        // Here the depth variable counts levels climbed, not span depth. This walk allows 20
        // levels and ignores the stack, so depth can come from a different span than the parent
        // chosen by resolveParentSpanId.
        int maxDepth = 20;
        while (parentScope != null && depth < maxDepth) {
            Observation.ContextView parentCtx = parentScope.getContextView();
            SpanData parentSpan = parentCtx.get(SPAN_DATA_KEY);
            // Example: the nearest ancestor span has depth 2, so this span gets 3. With no
            // SpanData ancestor within 20 levels the result is 0, even if the stack supplied a
            // parent.
            if (parentSpan != null) {
                // 最近的有效 parent 找到，depth = parent depth + 1
                return parentSpan.getDepth() + 1;
            }
            parentScope = parentCtx.getParentObservation();
            depth++;
        }
        return 0;
    }

    /**
     * 构建层级路径。
     * <p>
     * 从最近 parent SpanData 的 hierarchyPath 复制后追加当前 span 名称。
     */
    private List<String> buildHierarchyPath(Observation.Context context, String currentSpanName) {
        // Example: parent path [A, B] and name C gives [A, B, C]. The list is new, so appending
        // does not change the parent's stored path.
        List<String> path = new ArrayList<>();

        // 从 parent SpanData 继承 hierarchyPath
        ObservationView parentScope = context.getParentObservation();
        int maxDepth = 20;
        int depth = 0;
        while (parentScope != null && depth < maxDepth) {
            Observation.ContextView parentCtx = parentScope.getContextView();
            SpanData parentSpan = parentCtx.get(SPAN_DATA_KEY);
            if (parentSpan != null) {
                // 找到最近的有效 parent，复制其 hierarchyPath
                path.addAll(parentSpan.getHierarchyPath());
                // The nearest ancestor's path already includes all of its own ancestors, so the
                // search stops there.
                break;
            }
            parentScope = parentCtx.getParentObservation();
            depth++;
        }

        // 追加当前 span 名称
        if (currentSpanName != null && !currentSpanName.isEmpty()) {
            // A null or empty name is skipped, so such a span gets exactly its parent's path.
            path.add(currentSpanName);
        }
        return path;
    }

    /**
     * 根据 observation context 类型parsing SpanKind。
     */
    private SpanKind resolveSpanKind(Observation.Context context) {
        // Model, embedding and HTTP calls are CLIENT; tools, advisors and every other context end
        // as INTERNAL.
        if (context instanceof HttpObservationContext) {
            return SpanKind.CLIENT;
        }
        if (context instanceof ChatModelObservationContext) {
            return SpanKind.CLIENT;
        }
        if (context instanceof EmbeddingObservationContext) {
            return SpanKind.CLIENT;
        }
        if (context instanceof ToolCallObservationContext) {
            return SpanKind.INTERNAL;
        }
        if (context instanceof AdvisorObservationContext) {
            return SpanKind.INTERNAL;
        }
        return SpanKind.INTERNAL;
    }

    /**
     * 根据 observation context 类型parsing SpanType。
     */
    private SpanType resolveSpanType(Observation.Context context) {
        // Checked in this order, so a context matching several types gets the type of the first
        // match.
        if (context instanceof AdvisorObservationContext) {
            return SpanType.ADVISOR;
        }
        if (context instanceof ChatModelObservationContext) {
            return SpanType.CHAT_MODEL;
        }
        if (context instanceof ToolCallObservationContext) {
            return SpanType.TOOL_CALL;
        }
        if (context instanceof HttpObservationContext) {
            return SpanType.HTTP;
        }
        if (context instanceof EmbeddingObservationContext) {
            return SpanType.EMBEDDING;
        }
        return SpanType.UNSPECIFIED;
    }

    /**
     * 获取 span 名称。
     * <p>
     * Advisor  → advisorName（如 "ToolCallAdvisor"）。
     * ChatModel → "provider[model]"。
     * Tool Call  → 工具名称
     * Embedding  → "provider embedding"
     * HTTP   → "httpMethod url"
     * 其他 → context 类的简单名称
     */
    private String resolveSpanName(Observation.Context context) {
        if (context instanceof ChatModelObservationContext) {
            ChatModelObservationContext modelCtx = (ChatModelObservationContext) context;
            // Example: provider X with model Y gives "X[Y]", and with no model name from response
            // or request just "X". At stop the response metadata is preferred; at start usually
            // only the request parameters exist.
            String modelName = "";
            if (modelCtx.getChatResponse() != null && modelCtx.getChatResponse().metadata() != null) {
                modelName = modelCtx.getChatResponse().metadata().modelName();
            } else if (modelCtx.getChatRequest() != null && modelCtx.getChatRequest().parameters() != null) {
                modelName = modelCtx.getChatRequest().parameters().modelName();
            }
            return modelCtx.getProvider() + (modelName != null && !modelName.isEmpty() ? "[" + modelName + "]" : "");
        }
        if (context instanceof ToolCallObservationContext) {
            return ((ToolCallObservationContext) context).getToolName();
        }
        if (context instanceof EmbeddingObservationContext) {
            return ((EmbeddingObservationContext) context).getProvider() + " embedding";
        }
        if (context instanceof HttpObservationContext) {
            HttpObservationContext httpCtx = (HttpObservationContext) context;
            // Example: method POST and url /v1/x give "POST /v1/x".
            return httpCtx.getHttpMethod() + " " + httpCtx.getUrl();
        }
        if (context instanceof AdvisorObservationContext) {
            return ((AdvisorObservationContext) context).getAdvisorName();
        }
        // Unknown contexts stay distinguishable by their class name.
        return context.getClass().getSimpleName();
    }

    /**
     * 构建 Span 输入相关 attributes。
     */
    private Map<String, Object> buildSpanAttributes(Observation.Context context) {
        Map<String, Object> attributes = new HashMap<>();
        // Any exception is logged and swallowed. Entries put before the failure are still
        // returned, so a span can carry partial input attributes.
        try {
            // ModelObservationContext：展示provider, model, 输入
            // ToolCallObservationContext：不展示provider, modelName；展示工具arguments
            if (context instanceof ChatModelObservationContext) {
                ChatModelObservationContext modelCtx = (ChatModelObservationContext) context;
                attributes.put("nova_ai.system", modelCtx.getProvider());
                attributes.put("nova_ai.operation.name", GenAiOperation.CHAT.getValue());
                // 尝试从 ChatRequest 获取 modelName
                if (modelCtx.getChatRequest() != null && modelCtx.getChatRequest().parameters() != null) {
                    attributes.put("nova_ai.request.model", modelCtx.getChatRequest().parameters().modelName());
                }
                // 输入：从 request 获取 messages
                if (modelCtx.getChatRequest() != null) {
                    // Messages are stored as JSON text, not as the message objects.
                    attributes.put("input", JsonParser.toJson(modelCtx.getChatRequest().messages()));
                }
            } else if (context instanceof ToolCallObservationContext) {
                ToolCallObservationContext toolCtx = (ToolCallObservationContext) context;
                attributes.put("nova_ai.tool.name", toolCtx.getToolName());
                attributes.put("tool.arguments", toolCtx.getToolArguments());
            } else if (context instanceof EmbeddingObservationContext) {
                EmbeddingObservationContext embCtx = (EmbeddingObservationContext) context;
                attributes.put("nova_ai.system", embCtx.getProvider());
                attributes.put("nova_ai.operation.name", GenAiOperation.EMBEDDING.getValue());
                attributes.put("embedding.segments", embCtx.getSegmentCount());
            } else if (context instanceof HttpObservationContext) {
                HttpObservationContext httpCtx = (HttpObservationContext) context;
                attributes.put("http.request.method", httpCtx.getHttpMethod().name());
                attributes.put("http.url", httpCtx.getUrl());
                attributes.put("server.address", httpCtx.getServerAddress());
                // Recorded only when positive, so a zero size leaves the key absent.
                if (httpCtx.getRequestBodySize() > 0) {
                    attributes.put("http.request.body.size", httpCtx.getRequestBodySize());
                }
            } else if (context instanceof AdvisorObservationContext) {
                AdvisorObservationContext advCtx = (AdvisorObservationContext) context;
                attributes.put("advisor.name", advCtx.getAdvisorName());
                attributes.put("advisor.order", advCtx.getOrder());
                // input 从 ChatClientRequest 嵌套获取
                if (advCtx.getChatClientRequest() != null && advCtx.getChatClientRequest().chatRequest() != null) {
                    // Advisor input is taken from the messages of the chat request wrapped in the
                    // ChatClientRequest.
                    attributes.put("input", JsonParser.toJson(advCtx.getChatClientRequest().chatRequest().messages()));
                }
            }
        } catch (Exception e) {
            log.error("Error building span attributes: {}", e.getMessage());
        }
        return attributes;
    }

    /**
     * 构建 Span output相关 attributes。
     * <p>
     * AdvisorObservationContext → ChatClientResponse 中的 AI message；ToolCall → 输出工具调用result；
     * ModelObservationContext → AI message 内容、token 用量与响应模型。
     */
    private Map<String, Object> buildOutputAttributes(Observation.Context context) {
        Map<String, Object> attributes = new HashMap<>();
        // Same partial-result rule as the input attributes: whatever was added before an exception
        // is kept.
        try {
            // ModelObservationContext: 输出 AI message 内容
            // ToolCallObservationContext：输出工具调用result
            // AdvisorObservationContext：output 从 ChatClientResponse 中嵌套获取
            if (context instanceof ChatModelObservationContext) {
                ChatModelObservationContext modelCtx = (ChatModelObservationContext) context;
                ChatResponse chatResponse = modelCtx.getChatResponse();
                if (chatResponse != null) {
                    if (chatResponse.aiMessage() != null) {
                        attributes.put("output", JsonParser.toJson(chatResponse.aiMessage()));
                    }
                    if (chatResponse.tokenUsage() != null) {
                        TokenUsage usage = chatResponse.tokenUsage();
                        // Input, output and total token counts are copied as reported by the
                        // response.
                        attributes.put("nova_ai.usage.input_tokens", usage.inputTokenCount());
                        attributes.put("nova_ai.usage.output_tokens", usage.outputTokenCount());
                        attributes.put("nova_ai.usage.total_tokens", usage.totalTokenCount());
                    }
                    if (chatResponse.metadata() != null && chatResponse.metadata().modelName() != null) {
                        // The response model is stored apart from the request model, so both show
                        // when they differ.
                        attributes.put("nova_ai.response.model", chatResponse.metadata().modelName());
                    }
                }
            } else if (context instanceof ToolCallObservationContext) {
                ToolCallObservationContext toolCtx = (ToolCallObservationContext) context;
                attributes.put("tool.result", toolCtx.getToolResult());
            } else if (context instanceof EmbeddingObservationContext) {
                EmbeddingObservationContext embCtx = (EmbeddingObservationContext) context;
                attributes.put("output.provider", embCtx.getProvider());
            } else if (context instanceof HttpObservationContext) {
                HttpObservationContext httpCtx = (HttpObservationContext) context;
                // HTTP response values are written without the positive-size guard used for the
                // request body.
                attributes.put("http.response.status_code", httpCtx.getStatusCode());
                attributes.put("http.response.body.size", httpCtx.getResponseBodySize());
            } else if (context instanceof AdvisorObservationContext) {
                AdvisorObservationContext advCtx = (AdvisorObservationContext) context;
                // output 从 ChatClientResponse 嵌套获取
                ChatClientResponse chatClientResponse = advCtx.getChatClientResponse();
                if (chatClientResponse != null && chatClientResponse.chatResponse() != null) {
                    // Advisor output is the AI message of the chat response inside the
                    // ChatClientResponse, serialized to JSON.
                    attributes.put("output", JsonParser.toJson(chatClientResponse.chatResponse().aiMessage()));
                }
            }
        } catch (Exception e) {
            log.error("Error building output attributes: {}", e.getMessage());
        }
        return attributes;
    }

    /**
     * 构建 ModelObservationContext 特有的元数据 attributes。
     */
    private Map<String, Object> buildMetadataAttributes(Observation.Context context) {
        Map<String, Object> attributes = new HashMap<>();
        try {
            // Only chat model spans get metadata, stored as one JSON string under model.metadata;
            // other types yield an empty map.
            if (context instanceof ChatModelObservationContext) {
                ChatModelObservationContext modelCtx = (ChatModelObservationContext) context;
                ChatResponse chatResponse = modelCtx.getChatResponse();
                if (chatResponse != null && chatResponse.metadata() != null) {
                    attributes.put("model.metadata", JsonParser.toJson(chatResponse.metadata()));
                }
            }
        } catch (Exception e) {
            log.error("Error building metadata attributes: {}", e.getMessage());
        }
        return attributes;
    }

    // ======================== ToolCallIteration 手动 Span management ========================

    /**
     * ToolCallIteration Span start/complete 的上下文，由
     * {@link #startToolCallIteration} / {@link #completeToolCallIteration} 静态方法传递。
     */
    public static class IterationContext {
        /**
         * Kept so completion updates storage and the stack of the same request without resolving
         * the trace context again.
         */
        private final NovaTraceContext traceCtx;
        /**
         * The object that was saved at start; completion mutates it and stores it again.
         */
        private final SpanData iterationSpan;
        /**
         * Monotonic start used only for elapsed time; the span's wall-clock startTime is the base
         * that elapsed time is added to.
         */
        private final long startNanos;
        /**
         * One JSON-like fragment per recorded tool result, joined into the output at completion.
         */
        private final List<String> toolResults = new ArrayList<>();

        /**
         * Instances come from startToolCallIteration. The nanosecond clock starts here, just after
         * the span's millisecond startTime was taken.
         */
        IterationContext(NovaTraceContext traceCtx, SpanData iterationSpan) {
            this.traceCtx = traceCtx;
            this.iterationSpan = iterationSpan;
            this.startNanos = System.nanoTime();
        }

        public SpanData getIterationSpan() {
            return iterationSpan;
        }
    }

    /**
     * 创建 ToolCallIteration 的 Span 并推入stack.
     *
     * @param request      请求（其 context 中包含 trace context）
     * @param iterationNum iteration轮次
     * @param collected    累积的响应（包含 AI message 与工具调用请求）
     * @return IterationContext，用于后续Complete span；若请求中没有 trace 上下文则返回 null
     */
    public static IterationContext startToolCallIteration(ChatClientRequest request, int iterationNum, ChatResponse collected) {
        // The request context must hold a NovaTraceContext under this key; otherwise null is
        // returned and recordToolResult and completeToolCallIteration become no-ops.
        Object ctxObj = request.context().get("_trace_chain_context");
        if (!(ctxObj instanceof NovaTraceContext)) {
            return null;
        }
        NovaTraceContext traceCtx = (NovaTraceContext) ctxObj;

        // 从 collected.aiMessage.toolExecutionRequests 提取工具名称，作为 input attributes
        String toolNames = "";
        // collected is dereferenced, so it must be non-null. Example: requests named search and
        // calc give "[search, calc]", an empty list gives "[]", and no message or no requests
        // leaves "".
        if (collected.aiMessage() != null && collected.aiMessage().toolExecutionRequests() != null) {
            toolNames = collected.aiMessage().toolExecutionRequests().stream()
                    .map(tr -> tr.name())
                    .collect(Collectors.joining(", ", "[", "]"));
        }

        // 决定 parent SpanID：
        // 1. 首次 iteration（inIteration==false）：
        //    - 取 iterationRootSpanId，若没有则取 spanStack 中第一个活跃的 span
        //    - 并将其记为 iterationRootSpanId，供后续 iteration 使用
        // 2. 嵌套 iteration（inIteration==true）：
        //    - 取最近的 iteration span，若没有则取 iterationRootSpanId
        String parentSpanId;
        // First iteration: the parent is the ToolCallAdvisor root if set, else the first active
        // span on the stack. That choice is stored as the root so later siblings share it.
        if (!traceCtx.isInIteration()) {
            // 首次 iteration — 从 iterationRootSpanId 或 spanStack 取
            String iterationRootSpanId = traceCtx.getIterationRootSpanId();
            if (iterationRootSpanId != null) {
                parentSpanId = iterationRootSpanId;
            } else {
                parentSpanId = traceCtx.findFirstActiveSpanInStack();
            }
            // 记录为 root，供后续 iteration 查 parent span
            if (parentSpanId != null) {
                traceCtx.setIterationRootSpanId(parentSpanId);
            }
        } else {
            // 嵌套 iteration — 找最近的 iteration span，fall back to iterationRootSpanId
            parentSpanId = traceCtx.findLastToolCallIterationSpanId();
            if (parentSpanId == null) {
                parentSpanId = traceCtx.getIterationRootSpanId();
            }
        }
        // input: "[toolName1, toolName2]"
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("iteration.number", iterationNum);
        attrs.put("input", toolNames);
        String iterSpanName = "ToolCallIteration#" + iterationNum;

        // hierarchyPath：从 parent span 的 hierarchyPath 继承 + 当前 span name
        List<String> iterHierarchy = new ArrayList<>();
        int iterDepth = 0;
        if (parentSpanId != null) {
            // The parent is read from storage because no observation context holds its SpanData. A
            // missing parent leaves a path with only this span's name.
            SpanData parentSpan = ObservationFactory.getTraceStorage()
                    .getSpan(traceCtx.getInternalRequestId(), parentSpanId, traceCtx.getLogContext());
            if (parentSpan != null) {
                iterHierarchy.addAll(parentSpan.getHierarchyPath());
                iterDepth = parentSpan.getDepth() + 1;
            }
        }
        iterHierarchy.add(iterSpanName);

        // Example: iterationNum 2 gives a LOOP span named ToolCallIteration#2. Its index comes
        // from the shared sequence, so it orders with observation spans.
        SpanData iterationSpan = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .name(iterSpanName)
                .spanType(SpanType.LOOP)
                .startTime(System.currentTimeMillis())
                .attributes(attrs)
                .hierarchyPath(iterHierarchy)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .depth(iterDepth)
                .build();

        // 持久化 iteration span，递增 iteration 深度并入栈
        ObservationFactory.getTraceStorage().saveSpan(traceCtx.getInternalRequestId(), iterationSpan, traceCtx.getLogContext());
        // Iteration depth rises here and falls in completeToolCallIteration, which clears the root
        // at 0, so each start needs one matching complete.
        traceCtx.incrementIterationDepth();
        // Pushed so observation spans started during the iteration take it as parent through
        // resolveParentSpanId.
        traceCtx.pushSpanStack(iterationSpan.getSpanId());
        return new IterationContext(traceCtx, iterationSpan);
    }

    /**
     * 记录当前 iteration 中一个工具的执行结果。
     * <p>
     * 将工具result累积到 IterationContext 中，完成时作为 output 写入。
     *
     * @param ctx        startToolCallIteration 返回的 IterationContext
     * @param toolName   工具名称
     * @param resultText 工具执行result
     */
    public static void recordToolResult(IterationContext ctx, String toolName, String resultText) {
        // A null context, as returned when no trace exists, makes this a no-op.
        if (ctx == null) {
            return;
        }
        // Example: tool search with result r gives { "tool": "search", "result": <r as JSON> };
        // only the result goes through JsonParser.
        ctx.toolResults.add("{ \"tool\": \"" + toolName + "\", \"result\": " + JsonParser.toJson(resultText) + " }");
    }

    /**
     * Complete ToolCallIteration 的 Span。
     *
     * @param ctx        startToolCallIteration 返回的 IterationContext（可以为 null）
     * @param statusCode 完成status
     * @param error      异常message（仅failed时）
     */
    public static void completeToolCallIteration(IterationContext ctx,
                                                  StatusCode statusCode, String error) {
        // Null, as returned when the request had no trace context, means there is no span to
        // complete.
        if (ctx == null) {
            return;
        }

        // 设置 endTime、status
        ctx.iterationSpan.setEndTime(ctx.iterationSpan.getStartTime()
                + (System.nanoTime() - ctx.startNanos) / 1_000_000);
        // The end time just set is startTime plus elapsed nanoseconds divided by 1,000,000; for
        // example, 1000 ms plus 2,500,000 ns gives 1002. Any status other than OK, including
        // UNSET, becomes an error status carrying the message, which may be null.
        ctx.iterationSpan.setStatus(statusCode == StatusCode.OK
                ? Status.OK : Status.error(error));

        // 记录output of tool（各工具result摘要）
        if (!ctx.toolResults.isEmpty()) {
            // Example: two results give "[{...}, {...}]"; with none recorded the output key is not
            // added.
            ctx.iterationSpan.addAttribute("output",
                    "[" + String.join(", ", ctx.toolResults) + "]");
        }

        // 记录异常信息
        if (error != null) {
            // Stored only when a message is given, alongside the status built from it.
            ctx.iterationSpan.addAttribute("error.message", error);
        }

        // 持久化更新
        ObservationFactory.getTraceStorage().updateSpan(ctx.traceCtx.getInternalRequestId(), ctx.iterationSpan.getSpanId(), ctx.iterationSpan, ctx.traceCtx.getLogContext());
        // Same stack rule as storeSpanStop: always marked inactive, popped only when it is the top
        // entry.
        ctx.traceCtx.markSpanInactive(ctx.iterationSpan.getSpanId());
        String currentSpanId = ctx.traceCtx.peekSpanStack();
        if (ctx.iterationSpan.getSpanId().equals(currentSpanId)) {
            ctx.traceCtx.popSpanStack();
        }
        int remainingDepth = ctx.traceCtx.decrementIterationDepth();
        // The root is cleared only when the outermost iteration completes, so nested iterations
        // keep the shared root.
        if (remainingDepth == 0) {
            ctx.traceCtx.setIterationRootSpanId(null);
        }
    }

    // ======================== Helper 方法 ========================

    /**
     * 计算accurate end time 戳；无有效时长时取当前时间。
     */
    private long computeAccurateEndTime(SpanData spanData, long durationNanos) {
        // Example: start 1000 ms with 2,500,000 ns gives 1000 + 2 = 1002, dropping the
        // sub-millisecond rest. A duration of 0 or -1 falls back to the current time.
        if (durationNanos > 0) {
            long durationMs = durationNanos / 1_000_000;
            return spanData.getStartTime() + durationMs;
        }
        return System.currentTimeMillis();
    }

    /**
     * 计算 duration（纳秒），未记录开始时间时返回 -1。
     */
    private long calcDurationNanos(Observation.Context context) {
        // The stored value is a nanoTime reading, last written in storeSpanStart, so the
        // difference is monotonic elapsed time unaffected by wall-clock changes.
        Long startTime = context.get(START_TIME_KEY);
        if (startTime == null) {
            // -1 is never positive, so computeAccurateEndTime then uses the current time.
            return -1;
        }
        return System.nanoTime() - startTime;
    }
}
