/*
 * Wraps a stream of ChatClientResponse chunks without changing what subscribers receive, while
 * folding each chunk into one AggregationState. Text is concatenated and tool execution requests
 * are appended in order. Id, model name, token usage, finish reason and context each keep the last
 * non-null value seen. When the stream completes, or fails after some text or tool requests
 * arrived, the state is turned into one ChatClientResponse and passed to the consumer.
 */
package kd.ai.nova.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.ToolExecutionRequest;

import reactor.core.publisher.Flux;

/**
 * Flux 响应聚合器
 * 负责在流式响应中聚合 AiMessage，在流结束后返回完整的聚合响应
 * 用于将流式输出的 chunks 聚合成完整的响应
 */
public class ChatClientResponseAggregator {

    /**
     * 包装流式响应，在流结束时触发聚合后的响应处理
     *
     * @param responseFlux 原始响应流
     * @param aggregatedConsumer 聚合后的响应消费者（在流结束时调用）
     * @return 包装后的响应流
     */
    public Flux<ChatClientResponse> aggregate(
            Flux<ChatClientResponse> responseFlux,
            Consumer<ChatClientResponse> aggregatedConsumer) {
        return Flux.defer(() -> {
            // One state per subscription, captured by all three callbacks below, so a second
            // subscription to the returned Flux starts from an empty state.
            AggregationState state = new AggregationState();

            // doOnNext, doOnComplete and doOnError act only as side effects: chunks and any error
            // still reach the downstream subscriber unchanged.
            return responseFlux
                    .doOnNext(response -> aggregateChunk(state, response))
                    .doOnComplete(() -> {
                        ChatClientResponse aggregatedResponse = buildAggregatedResponse(state);
                        // Null means no text and no tool requests were collected, so the consumer
                        // is not called for a stream that carried only metadata.
                        if (aggregatedResponse != null) {
                            aggregatedConsumer.accept(aggregatedResponse);
                        }
                    })
                    .doOnError(error -> {
                        // 即使出错，也尝试聚合已收集的内容
                        if (state.hasContent()) {
                            ChatClientResponse aggregatedResponse = buildAggregatedResponse(state);
                            if (aggregatedResponse != null) {
                                aggregatedConsumer.accept(aggregatedResponse);
                            }
                        }
                    });
        });
    }

    /**
     * 聚合单个响应块
     */
    private void aggregateChunk(AggregationState state, ChatClientResponse response) {
        // Null chunks, and chunks without a ChatResponse, are ignored and change no state.
        if (response == null || response.chatResponse() == null) {
            return;
        }

        var chatResponse = response.chatResponse();
        var aiMessage = chatResponse.aiMessage();

        // 聚合文本内容
        if (aiMessage != null && aiMessage.text() != null) {
            // Chunks carrying "Hel" then "lo" leave "Hello" in the builder, because no separator
            // is inserted.
            state.appendText(aiMessage.text());
        }

        // 聚合工具执行请求
        if (aiMessage != null && aiMessage.hasToolExecutionRequests()) {
            state.appendToolExecutionRequests(aiMessage.toolExecutionRequests());
        }

        // 保存元数据（使用最后一个非空值）
        if (chatResponse.metadata() != null) {
            var metadata = chatResponse.metadata();

            // Each field is replaced independently: if chunk 1 has id a and model m, and chunk 2
            // has id b and no model, the result has id b and model m.
            if (metadata.id() != null) {
                state.setId(metadata.id());
            }
            if (metadata.modelName() != null) {
                state.setModelName(metadata.modelName());
            }
            if (metadata.tokenUsage() != null) {
                state.setTokenUsage(metadata.tokenUsage());
            }
            if (metadata.finishReason() != null) {
                state.setFinishReason(metadata.finishReason());
            }
        }

        // 保存上下文（使用最后一个非空值）
        if (response.context() != null && !response.context().isEmpty()) {
            // The whole map is kept by reference rather than merged, and an empty map never
            // overwrites an earlier one.
            state.setContext(response.context());
        }
    }

    /**
     * 构建聚合后的响应
     */
    private ChatClientResponse buildAggregatedResponse(AggregationState state) {
        // Metadata and context alone do not make a response; at least some text or one tool
        // request is needed.
        if (!state.hasContent()) {
            return null;
        }

        // 构建聚合后的 AiMessage
        var aiMessageBuilder = AiMessage.builder();

        if (state.getText() != null && !state.getText().isEmpty()) {
            aiMessageBuilder.text(state.getText());
        }

        if (state.getToolExecutionRequests() != null && !state.getToolExecutionRequests().isEmpty()) {
            aiMessageBuilder.toolExecutionRequests(state.getToolExecutionRequests());
        }

        // Text or tool requests may be left unset here when only the other kind was streamed.
        var aiMessage = aiMessageBuilder.build();

        // 构建聚合后的元数据
        var metadataBuilder = ChatResponseMetadata.builder();

        if (state.getId() != null) {
            metadataBuilder.id(state.getId());
        }
        if (state.getModelName() != null) {
            metadataBuilder.modelName(state.getModelName());
        }
        if (state.getTokenUsage() != null) {
            metadataBuilder.tokenUsage(state.getTokenUsage());
        }
        if (state.getFinishReason() != null) {
            metadataBuilder.finishReason(state.getFinishReason());
        }

        // 构建聚合后的 ChatResponse
        var chatResponse = ChatResponse.builder()
                .aiMessage(aiMessage)
                .metadata(metadataBuilder.build())
                .build();

        // 构建聚合后的 ChatClientResponse
        return ChatClientResponse.builder()
                .chatResponse(chatResponse)
                .context(state.getContext() != null ? state.getContext() : Collections.emptyMap())
                .build();
    }

    /**
     * 聚合状态内部类
     */
    private static class AggregationState {
        /**
         * Mutated from doOnNext and read in the terminal callbacks without synchronization,
         * relying on Reactor delivering signals one at a time.
         */
        private final StringBuilder textBuilder = new StringBuilder();
        private final List<ToolExecutionRequest> toolExecutionRequests = new ArrayList<>();

        private String id;
        private String modelName;
        private TokenUsage tokenUsage;
        private FinishReason finishReason;

        private Map<String, Object> context;

        void appendText(String text) {
            textBuilder.append(text);
        }

        void appendToolExecutionRequests(List<ToolExecutionRequest> requests) {
            if (requests != null) {
                toolExecutionRequests.addAll(requests);
            }
        }

        boolean hasContent() {
            return textBuilder.length() > 0 || !toolExecutionRequests.isEmpty();
        }

        String getText() {
            // Returns null instead of an empty string, so an aggregate with no text leaves text
            // unset.
            return textBuilder.length() > 0 ? textBuilder.toString() : null;
        }

        List<ToolExecutionRequest> getToolExecutionRequests() {
            // Returns the live list, not a copy.
            return toolExecutionRequests.isEmpty() ? null : toolExecutionRequests;
        }

        String getId() {
            return id;
        }

        void setId(String id) {
            this.id = id;
        }

        String getModelName() {
            return modelName;
        }

        void setModelName(String modelName) {
            this.modelName = modelName;
        }

        TokenUsage getTokenUsage() {
            return tokenUsage;
        }

        void setTokenUsage(TokenUsage tokenUsage) {
            this.tokenUsage = tokenUsage;
        }

        FinishReason getFinishReason() {
            return finishReason;
        }

        void setFinishReason(FinishReason finishReason) {
            this.finishReason = finishReason;
        }

        Map<String, Object> getContext() {
            return context;
        }

        void setContext(Map<String, Object> context) {
            this.context = context;
        }
    }
}
