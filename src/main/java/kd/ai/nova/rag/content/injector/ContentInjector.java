package kd.ai.nova.rag.content.injector;

import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.rag.content.Content;

/**
 * 表示将 {@link Content} 注入到 {@link ChatMessage} 【中】的组件。
 */
public interface ContentInjector {

    /**
     * 将提供的 {@link Content} 注入到 {@link UserMessage} 中，并返回生成的 {@link UserMessage}。
     *
     * @param contents {@link Content} 列表
     * @param chatMessage {@link ChatMessage}
     * @return 包含注入内容的生成 {@link ChatMessage}。
     */
    ChatMessage inject(List<Content> contents, ChatMessage chatMessage);
}
