/*
 * Carries one request's trace state through Micrometer Observation contexts, stored under
 * CONTEXT_KEY and found again by from or resolve. Callers push and pop span ids on a per-context
 * stack whose top is the nesting point, while an active-id set lets a span stay on the stack yet
 * be skipped. forkForBranch gives a concurrent branch its own stack but shares the index counter,
 * started flag, pending count and completion flags with its source. The chain ends once:
 * requestComplete, or the last decrementPendingAndTryComplete, calls completeChain, which writes
 * the end time and status through the storage obtained from ObservationFactory.
 */
package kd.ai.nova.observation.trace;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationView;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;

/**
 * Nova Trace 上下文
 * <p>
 * 用于在 Observation API 调用链中传递 Trace 信息，支持:
 * <ul>
 *   <li>TraceId 传递</li>
 *   <li>当前 Span (parentSpanId) 传递</li>
 *   <li>requestId / conversationId / agentName / source / logContext 传递</li>
 *   <li>分支分叉（forkForBranch）</li>
 *   <li>完成引用计数（延迟结束）</li>
 * </ul>
 */
public class NovaTraceContext {

    /** Context 在 Observation 中的 key */
    public static final String CONTEXT_KEY = "_nova.observation.context";

    /**
     * Fixed for the life of the context and copied unchanged into every fork, so all branches
     * report under the same trace.
     */
    private final String traceId;
    private final String rootSpanId;
    /**
     * Volatile so a parent set by one thread is seen by others; when null, toTraceParent falls
     * back to rootSpanId.
     */
    private volatile String currentParentSpanId;  // 当前待挂载的父 Span
    private final Long internalRequestId;
    private final String conversationId;
    private final String agentName;
    private final String source;
    private final Map<String, Object> logContext;
    private String query;
    /**
     * Wall-clock start, paired with startNanos so the end time can be derived from a monotonic
     * elapsed time instead of a second wall-clock reading.
     */
    private final long startTimeMillis;
    private final long startNanos;
    /**
     * Starts at 0 and is shared with every fork, so indices handed out by nextIndex stay unique
     * across all branches of one trace.
     */
    private final AtomicInteger indexCounter;
    /**
     * Shared with forks, so only one markStarted call across the whole family ever returns true.
     */
    private final AtomicBoolean started;
    
    /** 当前迭代深度 (支持嵌套迭代: 外层=1, 内层=2, ...) */
    private final AtomicInteger iterationDepth = new AtomicInteger(0);
    
    /** 迭代开始时的父 Span ID */
    private volatile String iterationAnchorParentSpanId;
    
    /** 当前迭代的根 Span ID */
    private volatile String iterationRootSpanId;
    
    /** Span 栈（维护嵌套关系）- ConcurrentLinkedDeque 保证多线程安全 */
    private final Deque<String> spanStack;
    
    /** 活跃 Span 标记 - 线程安全 */
    private final Set<String> activeSpanIds;
    
    /** 延迟结束引用计数（待完成的异步 Observation 数量）- AtomicInteger 线程安全 */
    private final AtomicInteger pendingObservations;
    
    /** 请求结束时记录的状态码名称 */
    private volatile String completingStatusCode;
    /** 是否正在等待结束 - 线程安全 */
    private final AtomicBoolean completing;
    
    /** 是否已整链结束 - 线程安全 */
    private final AtomicBoolean completed;

    /**
     * 外部调用的主构造函数（创建新的共享状态实例）
     */
    public NovaTraceContext(String traceId, Long internalRequestId, String conversationId,
                            String agentName, String source, Map<String, Object> logContext) {
        // The six caller-supplied values are stored as given; nothing here checks them for null.
        this.traceId = traceId;
        this.internalRequestId = internalRequestId;
        this.conversationId = conversationId;
        this.agentName = agentName;
        this.source = source;
        this.logContext = logContext;
        // Both start stamps are taken together so completeChain can add elapsed nanoseconds to the
        // millisecond start.
        this.startTimeMillis = System.currentTimeMillis();
        this.startNanos = System.nanoTime();
        // Every context, forks included, gets a freshly generated root span id; a fork's root id
        // therefore differs from its source's.
        this.rootSpanId = SpanData.generateSpanId();
        this.currentParentSpanId = null;
        this.indexCounter = new AtomicInteger(0);
        this.started = new AtomicBoolean(false);
        this.spanStack = new ConcurrentLinkedDeque<>();
        this.activeSpanIds = ConcurrentHashMap.newKeySet();
        this.pendingObservations = new AtomicInteger(0);
        // All flags start false and the pending count at 0, so requestComplete on a fresh context
        // completes the chain at once.
        this.completing = new AtomicBoolean(false);
        this.completed = new AtomicBoolean(false);
    }

    /**
     * 私有构造函数（forkForBranch 专用 - 共享可变状态）
     * <p>
     * 共享字段引用：indexCounter, started, pendingObservations,
     * completing, completed
     * <p>
     * 每分支独立字段：spanStack, activeSpanIds
     */
    private NovaTraceContext(String traceId, Long internalRequestId, String conversationId,
                             String agentName, String source, Map<String, Object> logContext,
                             AtomicInteger sharedIndexCounter, AtomicInteger sharedPendingObs,
                             AtomicBoolean sharedStarted, AtomicBoolean sharedCompleting,
                             AtomicBoolean sharedCompleted) {
        // Same identity values as the source context; the start stamps below are taken anew, so a
        // fork's own start is when it was forked.
        this.traceId = traceId;
        this.internalRequestId = internalRequestId;
        this.conversationId = conversationId;
        this.agentName = agentName;
        this.source = source;
        this.logContext = logContext;
        this.startTimeMillis = System.currentTimeMillis();
        this.startNanos = System.nanoTime();
        this.rootSpanId = SpanData.generateSpanId();
        this.currentParentSpanId = null;

        // ===== 共享可变状态：引用同一实例 =====
        this.indexCounter = sharedIndexCounter;
        // Sharing the pending count means an outstanding observation in any branch holds back
        // completion of the whole chain.
        this.pendingObservations = sharedPendingObs;
        this.started = sharedStarted;
        this.completing = sharedCompleting;
        this.completed = sharedCompleted;

        // ===== 每分支独立状态：新建空引用 =====
        this.spanStack = new ConcurrentLinkedDeque<>();
        this.activeSpanIds = ConcurrentHashMap.newKeySet();
    }

    // ==================== Getter 方法 ====================

    public String getTraceId() {
        return traceId;
    }

    public String getRootSpanId() {
        return rootSpanId;
    }

    public Long getInternalRequestId() {
        return internalRequestId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getSource() {
        return source;
    }

    public Map<String, Object> getLogContext() {
        return logContext;
    }

    public String getQuery() {
        return query;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public String getCurrentParentSpanId() {
        return currentParentSpanId;
    }

    public int getIterationDepth() {
        return iterationDepth.get();
    }

    public String getIterationAnchorParentSpanId() {
        return iterationAnchorParentSpanId;
    }

    public String getIterationRootSpanId() {
        return iterationRootSpanId;
    }

    // ==================== Setter 方法 ====================

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCurrentParentSpanId(String parentSpanId) {
        this.currentParentSpanId = parentSpanId;
    }

    public void setIterationAnchorParentSpanId(String anchorParentSpanId) {
        this.iterationAnchorParentSpanId = anchorParentSpanId;
    }

    public void setIterationRootSpanId(String rootSpanId) {
        this.iterationRootSpanId = rootSpanId;
    }

    // ==================== 迭代深度管理 ====================

    public int incrementIterationDepth() {
        // Returns the depth after the change, e.g. 1 when entering the outermost iteration and 2
        // for a nested one; isInIteration is true while this stays above 0.
        return iterationDepth.incrementAndGet();
    }

    public int decrementIterationDepth() {
        return iterationDepth.decrementAndGet();
    }

    public boolean isInIteration() {
        return iterationDepth.get() > 0;
    }

    // ==================== Span 栈管理 ====================

    public String peekSpanStack() {
        return spanStack.peek();
    }

    public void pushSpanStack(String spanId) {
        // Pushing also marks the span active; a span can later be marked inactive while still on
        // the stack.
        spanStack.push(spanId);
        activeSpanIds.add(spanId);
    }

    public String popSpanStack() {
        // An empty stack yields null instead of the exception pop would throw, and the popped id
        // leaves the active set too.
        String spanId = spanStack.isEmpty() ? null : spanStack.pop();
        if (spanId != null) {
            activeSpanIds.remove(spanId);
        }
        return spanId;
    }

    // ==================== Active 状态管理 ====================

    public void markSpanActive(String spanId) {
        activeSpanIds.add(spanId);
    }

    public void markSpanInactive(String spanId) {
        activeSpanIds.remove(spanId);
    }

    public boolean isSpanActive(String spanId) {
        // A null id always reports false.
        return spanId != null && activeSpanIds.contains(spanId);
    }

    /**
     * 沿 spanStack 从栈顶向下找到第一个 active span
     *
     * @return 第一个 active span 的 id；若栈空或全部 inactive 则返回 null
     */
    public String findFirstActiveSpanInStack() {
        // Iteration on this deque starts at the head, where push inserts, so the most recently
        // pushed span is checked first; inactive spans are passed over.
        for (String spanId : spanStack) {
            if (activeSpanIds.contains(spanId)) {
                return spanId;
            }
        }
        return null;
    }

    /**
     * 从 spanStack 栈顶向下查找最近的 {@code ToolCallIteration#} span ID。
     *
     * @return 最近的 ToolCallIteration span ID，未找到返回 null
     */
    public String findLastToolCallIterationSpanId() {
        for (String spanId : spanStack) {
            // Each stack entry costs one storage lookup by request id; spans the storage doesn't
            // return are skipped, and the first name with the iteration prefix wins.
            SpanData span = ObservationFactory.getTraceStorage().getSpan(internalRequestId, spanId, logContext);
            if (span != null && span.getName() != null && span.getName().startsWith("ToolCallIteration#")) {
                return spanId;
            }
        }
        return null;
    }

    /**
     * 判断 spanStack 是否为空
     */
    public boolean isSpanStackEmpty() {
        return spanStack.isEmpty();
    }

    /**
     * 获取 spanStack 深度
     */
    public int getSpanStackSize() {
        return spanStack.size();
    }

    // ==================== 分叉 ====================

    /**
     * 为并发分支分叉 Context：
     * 共享 TraceId / IndexCounter / 原子状态，独立 SpanStack + activeSpanIds。
     * 分叉出的 Context 拥有新生成的 rootSpanId，currentParentSpanId 为 null，迭代深度从 0 开始。
     *
     * @param anchorSpanId 分叉锚点 Span ID
     * @return 新的 fork Context，spanStack 中预置了 anchorSpanId
     */
    public NovaTraceContext forkForBranch(String anchorSpanId) {
        // The fork receives the shared atomic instances, not copies, so the index counter, start
        // flag, pending count and completion flags move together across all branches.
        NovaTraceContext fork = new NovaTraceContext(
                this.traceId, this.internalRequestId, this.conversationId,
                this.agentName, this.source, this.logContext,
                this.indexCounter, this.pendingObservations,
                this.started, this.completing, this.completed);
        // Seeding the fork's stack with the anchor makes the anchor the fork's initial top and
        // marks it active in the fork's set.
        fork.pushSpanStack(anchorSpanId);
        return fork;
    }

    // ==================== 索引管理 ====================

    public int nextIndex() {
        // Returns the value before incrementing, so the first call on a new trace returns 0, the
        // next 1, and so on.
        return indexCounter.getAndIncrement();
    }

    // ==================== 状态管理 ====================

    public boolean markStarted() {
        return started.compareAndSet(false, true);
    }

    public boolean isStarted() {
        return started.get();
    }

    // ==================== 引用计数 ====================

    public void incrementPending() {
        pendingObservations.incrementAndGet();
    }

    public void decrementPendingAndTryComplete() {
        // Completes only when this decrement brings the count to exactly 0 after completion was
        // already requested; while not requested, reaching 0 does nothing.
        int remaining = pendingObservations.decrementAndGet();
        if (remaining == 0 && completing.get()) {
            doCompleteChain();
        }
    }

    public void requestComplete(StatusCode statusCode) {
        // The status is stored as an enum name and overwritten on every call, so a later call
        // still changes the status used if completion waits on pending observations; null becomes
        // OK.
        this.completingStatusCode = statusCode != null ? statusCode.name() : StatusCode.OK.name();
        // Only the first request passes this check; if observations are still pending, the last
        // decrementPendingAndTryComplete finishes the chain instead.
        if (completing.compareAndSet(false, true)) {
            if (pendingObservations.get() <= 0) {
                doCompleteChain();
            }
        }
    }

    public void completeChain(StatusCode statusCode) {
        // The compare-and-set makes the storage update happen once even if requestComplete and a
        // final decrement both reach here concurrently.
        if (completed.compareAndSet(false, true)) {
            // End time is the start plus monotonic elapsed time, e.g. a start of 1000 ms and
            // 2,500,000,000 ns elapsed gives 1000 + 2500 = 3500 ms.
            long endTime = startTimeMillis + (System.nanoTime() - startNanos) / 1_000_000;
            
            TraceDataStorage storage = ObservationFactory.getTraceStorage();
            TraceDataStorage.StatusCode storageStatusCode = convertToStorageStatusCode(statusCode != null ? statusCode : StatusCode.OK);
            storage.updateTraceEnd(internalRequestId, endTime, storageStatusCode, logContext);
        }
    }

    private void doCompleteChain() {
        StatusCode code = StatusCode.OK;
        if (completingStatusCode != null) {
            try {
                // Turns the stored name back into the enum; a name that doesn't match any constant
                // leaves the status as OK.
                code = StatusCode.valueOf(completingStatusCode);
            } catch (IllegalArgumentException ignored) {
            }
        }
        completeChain(code);
    }

    private TraceDataStorage.StatusCode convertToStorageStatusCode(StatusCode statusCode) {
        if (statusCode == null) {
            return TraceDataStorage.StatusCode.UNSET;
        }
        // OK and ERROR map to the storage constants of the same name; any other constant maps to
        // UNSET.
        switch (statusCode) {
            case OK:
                return TraceDataStorage.StatusCode.OK;
            case ERROR:
                return TraceDataStorage.StatusCode.ERROR;
            default:
                return TraceDataStorage.StatusCode.UNSET;
        }
    }

    public boolean isCompleted() {
        return completed.get();
    }

    // ==================== TraceParent 转换 ====================

    /**
     * 转换为 TraceParent 格式 (W3C Trace Context)
     *
     * @return traceParent 字符串
     */
    public String toTraceParent() {
        // The traceparent reads 00-traceId-spanId-01, version 00 with the sampled flag per W3C
        // Trace Context; the span part is the current parent, or the root span when no parent is
        // set.
        String parentId = currentParentSpanId != null ? currentParentSpanId : rootSpanId;
        return String.format("00-%s-%s-01", traceId, parentId);
    }

    /**
     * 转换为 TraceParent 格式，使用指定的 spanId
     *
     * @param spanId 要使用的 spanId
     * @return traceParent 字符串
     */
    public String toTraceParent(String spanId) {
        return String.format("00-%s-%s-01", traceId, spanId);
    }

    /**
     * 解析 TraceParent 字符串
     *
     * @param traceParent traceParent 字符串
     * @return [version, traceId, parentSpanId, flags] 或 null
     */
    public static String[] parseTraceParent(String traceParent) {
        if (traceParent == null || traceParent.isEmpty()) {
            return null;
        }
        // Only the part count is checked, e.g. "00-abc-def-01" yields ["00", "abc", "def", "01"];
        // null, empty or any other count returns null.
        String[] parts = traceParent.split("-");
        if (parts.length != 4) {
            return null;
        }
        return parts;
    }

    // ==================== 静态工厂方法 ====================

    /**
     * 创建新的 Trace 上下文
     *
     * @param internalRequestId 内部请求 ID
     * @param conversationId    会话 ID
     * @param agentName         Agent 名称
     * @param source            请求来源
     * @param logContext        日志上下文
     * @return 新的 NovaTraceContext 实例
     */
    public static NovaTraceContext create(Long internalRequestId, String conversationId,
                                          String agentName, String source, Map<String, Object> logContext) {
        // Each call starts a new trace with a freshly generated trace id and its own shared state,
        // unlike forkForBranch.
        String traceId = SpanData.generateTraceId();
        return new NovaTraceContext(traceId, internalRequestId, conversationId, agentName, source, logContext);
    }

    /**
     * 从 Observation 上下文中获取 NovaTraceContext
     *
     * @param context Observation 上下文
     * @return NovaTraceContext 实例，如果不存在则返回 null
     */
    public static NovaTraceContext from(Observation.Context context) {
        if (context == null) {
            return null;
        }
        // Reads only the given context; resolve also searches parents.
        return context.get(CONTEXT_KEY);
    }

    /**
     * 将 NovaTraceContext 放入 Observation 上下文
     *
     * @param context Observation 上下文
     */
    public void putTo(Observation.Context context) {
        // Replaces any context already stored under the key.
        context.put(CONTEXT_KEY, this);
    }

    /**
     * 向上查找 NovaTraceContext，从 contextView 和父 Observation 链中查找
     *
     * @param context Observation 上下文
     * @return NovaTraceContext 实例，如果不存在则返回 null
     */
    public static NovaTraceContext resolve(Observation.Context context) {
        if (context == null) {
            return null;
        }
        
        // 1. 首先检查当前 context
        NovaTraceContext traceCtx = context.get(CONTEXT_KEY);
        if (traceCtx != null) {
            return traceCtx;
        }
        
        // 2. 向上查找父 Observation
        ObservationView parent = context.getParentObservation();
        // Walks at most 10 parent observations; a context stored further up is not found and null
        // is returned.
        int maxDepth = 10;
        int depth = 0;
        while (parent != null && depth < maxDepth) {
            Observation.ContextView parentCtxView = parent.getContextView();
            traceCtx = parentCtxView.get(CONTEXT_KEY);
            if (traceCtx != null) {
                // Caching the found context on the child lets the next resolve on it return at the
                // first check without walking parents.
                context.put(CONTEXT_KEY, traceCtx);
                return traceCtx;
            }
            parent = parentCtxView.getParentObservation();
            depth++;
        }
        
        return null;
    }

    @Override
    public String toString() {
        // Lists only identity and lifecycle fields, reading started and completed at the moment of
        // the call.
        return "NovaTraceContext{" +
                "traceId='" + traceId + '\'' +
                ", rootSpanId='" + rootSpanId + '\'' +
                ", currentParentSpanId='" + currentParentSpanId + '\'' +
                ", internalRequestId=" + internalRequestId +
                ", started=" + started.get() +
                ", completed=" + completed.get() +
                '}';
    }
}
