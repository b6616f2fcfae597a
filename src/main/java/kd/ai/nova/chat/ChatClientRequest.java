/*
 * Holds one immutable request passed through the chat pipeline: a ChatRequest plus a string-keyed
 * context map whose well-known keys are the constants below. The constructor rejects a null
 * request, a null map and null keys, then stores an unmodifiable copy, so later changes to the
 * caller's map are not seen. To change a request, copy it or call mutate, which copies the
 * ChatRequest and context into a Builder whose build runs the same checks. DynamicToolCallbacks is
 * a mutable list holder that can be stored as a context value.
 */
package kd.ai.nova.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.util.Assert;

/**
 * 封装聊天客户端请求数据的类
 * 表示发送给聊天模型的实际数据，包括提示词和上下文信息
 */
public final class ChatClientRequest {
    // 上下文键定义
    public static final String TOOL_CALLBACKS = "tool_callbacks";
    /**
     * Of these keys, only TOOL_CALLBACKS, AGENT_NAME and CONVERSATION_ID are read by getters in
     * this class.
     */
    public static final String CONVERSATION_ID = "chat_memory_conversation_id";
    public static final String OBSERVATION_REGISTRY = "_observation_registry";
    public static final String TRACE_CHAIN_CONTEXT = "_trace_chain_context";
    public static final String AGENT_NAME = "_agent_name";
    public static final String REQUEST_ID = "_requestId";
    public static final String CHAT_MEMORY = "chat_memory";
    public static final String CHAT_MODEL = "chat_model";
    public static final String DYNAMIC_TOOL_CALLBACKS_HOLDER = "dynamic_tool_callbacks_holder";
    public static final String TOOL_SELECTORS = "tool_selectors";

    private final ChatRequest chatRequest;
    private final Map<String, Object> context;

    /**
     * 动态工具回调的容器类
     */
    public static class DynamicToolCallbacks {
        private final List<ToolCallback> callbacks;

        public DynamicToolCallbacks() {
            this.callbacks = new ArrayList<>();
        }

        public void add(ToolCallback callback) {
            callbacks.add(callback);
        }

        public void addAll(List<ToolCallback> toolCallbacks) {
            this.callbacks.addAll(toolCallbacks);
        }

        public List<ToolCallback> getCallbacks() {
            // Returns a fresh copy, so callers cannot change the holder's list through the result;
            // use add or addAll instead.
            return new ArrayList<>(callbacks);
        }
    }

    public ChatClientRequest(ChatRequest chatRequest, Map<String, Object> context) {
        Assert.notNull(chatRequest, "chatRequest cannot be null");
        Assert.notNull(context, "context cannot be null");
        // Null values are allowed because only keys are checked, and Builder.context(key, value)
        // accepts a null value.
        Assert.noNullElements(context.keySet().toArray(), "context keys cannot be null");
        this.chatRequest = chatRequest;
        // The HashMap copy wrapped in an unmodifiable view means the stored map can't be altered
        // by the caller or through context().
        this.context = Collections.unmodifiableMap(new HashMap<>(context));
    }

    /**
     * 获取聊天请求
     */
    public ChatRequest chatRequest() {
        return chatRequest;
    }

    /**
     * 获取上下文信息
     */
    public Map<String, Object> context() {
        return context;
    }

    /**
     * 获取工具回调列表（如果存在）
     */
    @SuppressWarnings("unchecked")
    public List<ToolCallback> toolCallbacks() {
        // Returns null when the key is absent; a non-List value throws ClassCastException here,
        // while a List of other types fails only when its elements are read.
        return (List<ToolCallback>) context.get(TOOL_CALLBACKS);
    }

    /**
     * 获取智能体名称（如果存在）
     */
    public String agentName() {
        return (String) context.get(AGENT_NAME);
    }

    /**
     * 获取会话 ID（如果存在）
     */
    public String conversationId() {
        return (String) context.get(CONVERSATION_ID);
    }

    /**
     * 复制当前对象
     */
    public ChatClientRequest copy() {
        // Copies the ChatRequest through its own copy method and the context map only shallowly,
        // so context values are shared with this instance.
        return new ChatClientRequest(chatRequest.copy(), new HashMap<>(context));
    }

    /**
     * 从当前对象创建构建器
     */
    public Builder mutate() {
        // Seeds the builder with a copied ChatRequest and the current context entries, and further
        // context calls add or overwrite keys.
        return new Builder().chatRequest(chatRequest.copy()).context(new HashMap<>(context));
    }

    /**
     * 创建新的构建器
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChatClientRequest that = (ChatClientRequest) o;
        return Objects.equals(chatRequest, that.chatRequest) && Objects.equals(context, that.context);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chatRequest, context);
    }

    @Override
    public String toString() {
        return "ChatClientRequest{"
                +
                "chatRequest="
                + chatRequest
                +
                ", context="
                + context
                +
                '}';
    }

    /**
     * ChatClientRequest 构建器
     */
    public static final class Builder {
        private ChatRequest chatRequest;
        private Map<String, Object> context = new HashMap<>();

        private Builder() {}

        /**
         * 设置聊天请求
         */
        public Builder chatRequest(ChatRequest chatRequest) {
            Assert.notNull(chatRequest, "chatRequest cannot be null");
            this.chatRequest = chatRequest;
            return this;
        }

        /**
         * 设置上下文信息
         */
        public Builder context(Map<String, Object> context) {
            Assert.notNull(context, "context cannot be null");
            // Merges rather than replaces, so keys set earlier stay unless overwritten.
            this.context.putAll(context);
            return this;
        }

        /**
         * 添加上下文项
         */
        public Builder context(String key, Object value) {
            Assert.notNull(key, "key cannot be null");
            context.put(key, value);
            return this;
        }

        /**
         * 构建 ChatClientRequest
         */
        public ChatClientRequest build() {
            // If chatRequest was never set, the constructor's Assert rejects the null.
            return new ChatClientRequest(chatRequest, context);
        }
    }
}
