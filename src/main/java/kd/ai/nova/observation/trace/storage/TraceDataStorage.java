/*
 * Defines where trace records and their spans are kept, independent of the backing store. A trace
 * is opened with saveTraceStart. Spans are appended with saveSpan and can be replaced by span id
 * with updateSpan, and updateTraceEnd closes the trace with an end time and a status. Reads and
 * delete address a trace by its Long internal request id, while getTracesByTraceId looks one up by
 * its string trace id. getRequestContext supplies the ids for a new request, every other method
 * also receives a logContext map for logging, and the nested StatusCode is this layer's own
 * status, separate from the trace model's StatusCode.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.List;
import java.util.Map;

import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;

/**
 * TraceData 存储层抽象接口
 * <p>
 * 定义 TraceData 数据的存储和管理行为，不关心具体存储实现（内存、数据库、云存储等）。
 * 系统只负责调用接口方法，具体存储类型由用户提供实现。
 * <p>
 * 存储内容：TraceData（包含完整的 span 列表）
 */
public interface TraceDataStorage {

    /**
     * 获取请求上下文数据
     * @return ObservationDataRequest
     */
    ObservationDataRequest getRequestContext();

    /**
     * 保存 TraceData（请求开始时调用，用于追踪异步调用）
     * @param traceData 基本信息 TraceData 对象
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     */
    void saveTraceStart(TraceData traceData, Map<String, Object> logContext);

    /**
     * 更新 TraceData 信息（请求结束时调用）
     * @param internalRequestId 请求ID
     * @param endTime 结束时间
     * @param statusCode 状态码
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     */
    void updateTraceEnd(Long internalRequestId, long endTime, StatusCode statusCode, Map<String, Object> logContext);

    /**
     * 保存 SpanData（每个 span 结束后立即调用）
     * <p>span 数据以列表形式存储在 TraceData 内部
     * @param internalRequestId 请求ID
     * @param spanData span 对象
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     */
    void saveSpan(Long internalRequestId, SpanData spanData, Map<String, Object> logContext);

    /**
     * 根据spanId更新某个 SpanData
     * @param internalRequestId 请求ID
     * @param spanId spanId
     * @param spanData span 对象
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     */
    void updateSpan(Long internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext);

    /**
     * 根据请求ID获取 TraceData
     * @param internalRequestId 请求ID
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     * @return TraceData 或 null
     */
    TraceData getTrace(Long internalRequestId, Map<String, Object> logContext);

    /**
     * 获取单个 SpanData
     * @param internalRequestId 请求ID
     * @param spanId spanId
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     * @return 单个SpanData
     */
    SpanData getSpan(Long internalRequestId, String spanId, Map<String, Object> logContext);

    /**
     * 获取动态记录的上下文信息
     * @param traceId 上下文key记录的 traceId
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     * @return TraceData
     */
    TraceData getTracesByTraceId(String traceId, Map<String, Object> logContext);

    /**
     * 删除TraceData及关联的SpanData
     * @param internalRequestId 请求ID
     * @param logContext 可直接用于日志打印，该追踪数据storage存在的上下文信息
     */
    void delete(Long internalRequestId, Map<String, Object> logContext);

    /**
     * 获取所有追踪数据，默认实现返回 null
     */
    default List<TraceData> getAll(){
        // Returns null rather than an empty list unless an implementation overrides it, so callers
        // of getAll must handle null. The in-memory implementation overrides it to list every
        // stored trace.
        return null;
    }

    /**
     * 状态码枚举
     */
    enum StatusCode {
        /**
         * 未设置：结束-未设置状态
         */
        UNSET,

        /**
         * 成功
         */
        OK,

        /**
         * 错误：出现异常
         */
        ERROR
    }
}
