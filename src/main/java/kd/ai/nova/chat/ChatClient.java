/*
 * Declares the fluent entry point for talking to a chat model. A Builder collects defaults (system
 * text, advisors, tools, tool selectors, observation registry, agent name, conversation id) and
 * builds a ChatClient. The client's request methods hand out a ChatClientRequestSpec, which
 * gathers per-request messages, media, tools and selectors. The spec is finished by call for one
 * complete ChatResponse, or by stream for a Flux of responses. The static builder methods turn
 * ModelOptions into a ChatModelBuilder and wrap it in DefaultChatClientBuilder.
 */
package kd.ai.nova.chat;

import io.micrometer.observation.ObservationRegistry;

import java.util.List;
import java.util.Map;

import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.selector.ToolSelector;
import kd.ai.nova.util.MimeType;

import reactor.core.publisher.Flux;

/**
 * 聊天客户端接口
 * 定义与聊天模型交互的主要方法
 */
public interface ChatClient {

    /**
     * 创建指定请求选项的聊天请求规范
     *
     * @param requestOptions 请求选项，包含模型和上下文信息
     * @return 聊天客户端请求规范，用于构建聊天请求
     */
    ChatClientRequestSpec request(RequestOptions requestOptions);

    /**
     * 使用默认请求选项创建聊天请求规范
     *
     * @return 聊天客户端请求规范，用于构建聊天请求
     */
    default ChatClientRequestSpec request() {
        // Supplies a RequestOptions built with no settings, so callers get whatever defaults
        // RequestOptions.builder applies.
        return request(RequestOptions.builder()
                .build());
    }

    /**
     * Per-request spec: each setter returns a spec so calls can chain, and call or stream ends the
     * chain.
     */
    interface ChatClientRequestSpec {

        ChatClientRequestSpec user(String text);

        ChatClientRequestSpec user(String template, Map<String, Object> params);

        ChatClientRequestSpec userMedia(MimeType mimeType, byte[] data);

        ChatClientRequestSpec system(String systemMessage);

        ChatClientRequestSpec advisors(Advisor... advisors);

        ChatClientRequestSpec toolNames(String... toolNames);

        ChatClientRequestSpec tools(ToolCallback... toolCallbacks);

        ChatClientRequestSpec toolProviders(ToolCallbackProvider... providers);

        /**
         * Overload resolution picks tools(ToolCallback...) when every argument is statically a
         * ToolCallback, and other objects land here.
         */
        ChatClientRequestSpec tools(Object... toolObjects);

        ChatClientRequestSpec messages(List<ChatMessage> messages);

        ChatClientRequestSpec conversationId(String conversationId);

        /**
         * 设置工具选择器（单个）
         * 用于在运行时动态控制工具的可用性
         *
         * @param toolSelector 工具选择器
         * @return 请求规范
         */
        ChatClientRequestSpec toolSelector(ToolSelector toolSelector);

        /**
         * 设置工具选择器列表
         * 用于在运行时动态控制工具的可用性
         *
         * @param toolSelectors 工具选择器列表
         * @return 请求规范
         */
        ChatClientRequestSpec toolSelectors(List<ToolSelector> toolSelectors);

        /**
         * Blocks for the full response, while stream instead emits responses as the model produces
         * them.
         */
        ChatResponse call();

        Flux<ChatResponse> stream();
    }

    static Builder builder(ModelOptions modelOptions) {
        // Delegates to the ChatModelBuilder overload, using the default model builder created from
        // the options.
        return builder(ChatModelBuilder.create(modelOptions));
    }

    static Builder builder(ChatModelBuilder chatModelBuilder) {
        return new DefaultChatClientBuilder(chatModelBuilder);
    }

    /**
     * ChatClient builder interface
     */
    interface Builder {

        Builder defaultSystem(String systemMessage);

        Builder defaultAdvisors(Advisor... advisors);

        Builder defaultTools(Object... toolObjects);

        Builder defaultTools(ToolCallback... toolCallbacks);

        Builder defaultTools(ToolCallbackProvider... toolCallbackProviders);

        Builder observationRegistry(ObservationRegistry observationRegistry);

        Builder agentName(String agentName);

        Builder conversationId(String conversationId);

        /**
         * 设置默认工具选择器
         * 这些选择器将在每次请求时自动应用
         *
         * @param toolSelector 默认工具选择器
         * @return Builder 实例
         */
        Builder defaultToolSelector(ToolSelector toolSelector);

        /**
         * 设置默认工具选择器列表
         * 这些选择器将在每次请求时自动应用
         *
         * @param toolSelectors 默认工具选择器列表
         * @return Builder 实例
         */
        Builder defaultToolSelectors(List<ToolSelector> toolSelectors);

        ChatClient build();
    }
}
