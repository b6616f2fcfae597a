/*
 * Keeps a conversation in a ChatMemory (typically a ConversationChatMemory). For the request's
 * conversation id it sets ChatMemoryContext on whatever thread it uses the memory (BaseAdvisor
 * sets it around every advisor's before(), on its thread), puts the memory in the context
 * under chat_memory, stores the request's new messages, and sends the system messages followed by
 * the stored history. It stores the answer when it comes back (a stream's joined answer once it
 * ends). Inside a tool loop this stores the assistant's tool-call message and then the tool
 * results; a stream round that repeats the stored tool-call message does not store it twice. A
 * tool round comes without system messages, so those of the conversation's last request that was
 * not a tool round are sent again.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.ChatClientResponseAggregator;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.memory.ChatMemoryContext;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class MessageChatMemoryAdvisor implements BaseAdvisor {

    private final ChatMemory chatMemory;
    private final int order;
    private final Scheduler scheduler;
    /**
     * System messages of each conversation's last request that was not a tool round.
     */
    private final Map<String, List<ChatMessage>> loopSystemMessages = new ConcurrentHashMap<>();

    private MessageChatMemoryAdvisor(Builder builder) {
        Assert.notNull(builder.chatMemory, "chatMemory cannot be null");
        this.chatMemory = builder.chatMemory;
        this.order = builder.order;
        this.scheduler = builder.scheduler;
    }

    public static Builder builder(ChatMemory chatMemory) {
        return new Builder(chatMemory);
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest chatClientRequest, StreamAdvisorChain streamAdvisorChain) {
        return Mono.just(chatClientRequest)
                .publishOn(getScheduler())
                .map(request -> before(request, streamAdvisorChain))
                .flatMapMany(request -> new ChatClientResponseAggregator().aggregate(
                        streamAdvisorChain.nextStream(request), answer -> after(answer, streamAdvisorChain)));
    }

    @Override
    public ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain) {
        String conversationId = chatClientRequest.conversationId();
        List<ChatMessage> system = new ArrayList<>();
        List<ChatMessage> incoming = new ArrayList<>();
        for (ChatMessage message : chatClientRequest.chatRequest().messages()) {
            (message instanceof SystemMessage ? system : incoming).add(message);
        }
        boolean toolRound = !incoming.isEmpty()
                && (incoming.get(0) instanceof ToolExecutionResultMessage || incoming.get(0) instanceof AiMessage);
        if (!toolRound) {
            loopSystemMessages.put(conversationId, system);
        } else if (system.isEmpty()) {
            system = loopSystemMessages.getOrDefault(conversationId, system);
        }
        List<ChatMessage> messages = new ArrayList<>(system);
        messages.addAll(ChatMemoryContext.withConversationId(conversationId, () -> {
            List<ChatMessage> stored = chatMemory.messages();
            if (toolRound && !stored.isEmpty() && sameToolCalls(incoming.get(0), stored.get(stored.size() - 1))) {
                incoming.remove(0);
            }
            chatMemory.add(incoming);
            return chatMemory.messages();
        }));
        // Tool results whose tool call fell out of the memory's window are not sent.
        SummarizationAdvisor.removeLeadingToolResult(messages.subList(system.size(), messages.size()));
        return chatClientRequest.mutate()
                .chatRequest(chatClientRequest.chatRequest().mutable().messages(messages).build())
                .context(ChatClientRequest.CHAT_MEMORY, chatMemory)
                .build();
    }

    @Override
    public ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain) {
        if (chatClientResponse.chatResponse() == null || chatClientResponse.chatResponse().aiMessage() == null) {
            return chatClientResponse;
        }
        String conversationId = (String) chatClientResponse.context().get(ChatClientRequest.CONVERSATION_ID);
        ChatMemoryContext.withConversationId(conversationId, () -> {
            chatMemory.add(chatClientResponse.chatResponse().aiMessage());
            return null;
        });
        if (chatClientResponse.chatResponse().finishReason() != FinishReason.TOOL_EXECUTION) {
            loopSystemMessages.remove(conversationId);
        }
        return chatClientResponse;
    }

    private static boolean sameToolCalls(ChatMessage incoming, ChatMessage stored) {
        return incoming instanceof AiMessage && stored instanceof AiMessage
                && ((AiMessage) incoming).hasToolExecutionRequests()
                && ((AiMessage) incoming).toolExecutionRequests().equals(((AiMessage) stored).toolExecutionRequests());
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    public static class Builder {
        private final ChatMemory chatMemory;
        private int order = DEFAULT_CHAT_MEMORY_PRECEDENCE_ORDER;
        private Scheduler scheduler = BaseAdvisor.getDefaultScheduler();

        private Builder(ChatMemory chatMemory) {
            this.chatMemory = chatMemory;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder scheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public MessageChatMemoryAdvisor build() {
            return new MessageChatMemoryAdvisor(this);
        }
    }
}
