/*
 * Rewrites the outgoing chat request so its history fits a token budget, by folding older messages
 * into a summary produced by a chat model and stored in a SummaryAwareChatMemory. before() first
 * fills a missing memory or model from the request context, then takes one of two paths. With no
 * stored summary, it counts tokens over the raw messages and, on overflow, summarizes everything
 * before a cutoff. With a stored summary, it rebuilds the history as one system message holding
 * the summary plus the messages not yet summarized, and on overflow folds the oldest of those into
 * an updated summary. Both paths pick a cutoff that keeps about messagesToKeep recent messages
 * without separating a tool-calling AI message from its tool response, then save the summary and
 * the running summarized count back to memory.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.memory.SummaryAwareChatMemory;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.ToolExecutionRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

/**
 * History messages advisor: manages the context window by summarizing older messages
 * once the token count exceeds a threshold.
 */
public class SummarizationAdvisor implements BaseAdvisor {

    private static final Logger log = LoggerFactory.getLogger(SummarizationAdvisor.class);

    /**
     * Default template filled by String.format with the transcript as its only argument; a custom
     * prompt needs exactly one %s to receive the transcript, and any other percent sign must be
     * written as %%.
     */
    private static final String DEFAULT_SUMMARY_PROMPT = """
            <role>
            Context Extraction Assistant
            </role>

            <primary_objective>
            Your sole objective in this task is to extract the highest quality/most relevant context from the conversation history below.
            </primary_objective>

            <instructions>
            The conversation history below will be replaced with the context you extract in this step. Extract and record all of the most important context from the conversation history.
            Respond ONLY with the extracted context. Do not include any additional information.
            </instructions>

            <messages>
            Messages to summarize:
            %s
            </messages>""";

    /**
     * Heading placed before the summary text inside the merged system message; unlike the
     * constants around it, it is a package-visible instance field, so each advisor holds its own
     * copy.
     */
    String SUMMARY_PREFIX = "## Previous conversation summary:\n";

    /**
     * Target number of most recent messages left verbatim after a cutoff; findSafeCutoff may keep
     * more so that it does not split a tool pair.
     */
    private static final int DEFAULT_MESSAGES_TO_KEEP = 20;

    /**
     * How many messages on each side of a candidate cutoff are scanned for tool-calling AI
     * messages whose responses could land on the other side.
     */
    private static final int SEARCH_RANGE_FOR_TOOL_PAIRS = 5;

    /**
     * Value getOrder returns unless the builder sets another.
     */
    private static final int DEFAULT_ORDER = Integer.MIN_VALUE + 1100;

    /**
     * May be null; then resolveDependencies takes the model from each request's context, for that
     * request alone.
     */
    private final ChatModel model;

    /**
     * Resolved per request the same way as model; summarization only runs when this ends up being a
     * SummaryAwareChatMemory, which supplies the stored summary and counts.
     */
    private final ChatMemory chatMemory; // 可由请求 context 注入

    /**
     * Threshold compared against the TokenCounter result; null disables summarization entirely,
     * and a count equal to the threshold already triggers it, because only strictly smaller counts
     * pass.
     */
    private final Integer maxTokensBeforeSummary;

    private final int messagesToKeep;

    private final TokenCounter tokenCounter;

    private final String summaryPrompt;

    private final int order;

    private final Scheduler scheduler;

    /**
     * Copies builder values without validation; a missing model or memory is tolerated here and
     * looked up per request instead.
     */
    private SummarizationAdvisor(Builder builder) {
        this.model = builder.model;
        this.maxTokensBeforeSummary = builder.maxTokensBeforeSummary;
        this.messagesToKeep = builder.messagesToKeep;
        this.tokenCounter = builder.tokenCounter;
        this.summaryPrompt = builder.summaryPrompt;
        this.order = builder.order;
        this.scheduler = builder.scheduler;
        this.chatMemory = builder.chatMemory; // 可能为空，从 context 注入
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Scheduler getScheduler() {
        return this.scheduler;
    }

    /**
     * Runs before the model call and returns either the request unchanged or a copy whose message
     * list has been rebuilt around the summary.
     */
    @Override
    public ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain) {
        // 从 context 注入 chatMemory 和 model（如果未配置）
        SummarizationAdvisor resolved = resolveDependencies(chatClientRequest);
        if (resolved != this) {
            return resolved.before(chatClientRequest, advisorChain);
        }

        // With no threshold, no model, or a memory that cannot store summaries, the request passes
        // through untouched.
        if (shouldSkipSummarization()) {
            return chatClientRequest;
        }

        // Only the first SystemMessage survives rebuilding; it is merged with the summary, and any
        // later system messages are left out of the rebuilt list.
        List<ChatMessage> originalMessages = chatClientRequest.chatRequest().messages();
        // 提取原始的第一条 SystemMessage（instructions）
        SystemMessage originalSystemMessage = extractFirstSystemMessage(originalMessages);
        // Works on a copy so the helpers can slice and rebuild without touching the request's own
        // list.
        List<ChatMessage> messages = new ArrayList<>(originalMessages);

        SummaryAwareChatMemory summaryMemory = (SummaryAwareChatMemory) this.chatMemory;
        String existingSummary = summaryMemory.getSummary();
        int alreadySummarized = summaryMemory.getSummarizedMessageCount();

        // 检查是否有已存储的摘要
        boolean hasExistingSummary = existingSummary != null && !existingSummary.isEmpty() && alreadySummarized > 0;

        // A summary counts as present only when its text is non-empty and at least one message is
        // recorded as summarized; otherwise the first-summary path runs even if some text is
        // stored.
        if (hasExistingSummary) {
            return handleWithExistingSummary(
                    chatClientRequest,
                    messages,
                    existingSummary,
                    alreadySummarized,
                    originalSystemMessage);
        }

        // 第一次触发摘要：仅对现有消息做摘要
        return handleWithoutExistingSummary(chatClientRequest, messages, originalSystemMessage);
    }

    /**
     * 从消息列表中提取第一条 SystemMessage
     */
    private SystemMessage extractFirstSystemMessage(List<ChatMessage> messages) {
        // Returns null when the request has no system message; the builders then emit a system
        // message holding only the summary.
        for (ChatMessage msg : messages) {
            if (msg instanceof SystemMessage) {
                return (SystemMessage) msg;
            }
        }
        return null;
    }

    /**
     * 从请求 context 中获取 chatMemory 和 model（如果未配置）
     */
    private SummarizationAdvisor resolveDependencies(ChatClientRequest chatClientRequest) {
        // The context keys chat_memory and chat_model fill only a field that is null, in a copy of
        // this advisor that serves this request alone, so requests of other conversations or
        // clients never see them. Values of the wrong type are ignored, which leaves
        // shouldSkipSummarization returning true.
        Object contextMemory = chatClientRequest.context().get("chat_memory");
        Object contextModel = chatClientRequest.context().get("chat_model");
        boolean fillMemory = this.chatMemory == null && contextMemory instanceof ChatMemory;
        boolean fillModel = this.model == null && contextModel instanceof ChatModel;
        if (!fillMemory && !fillModel) {
            return this;
        }
        SummarizationAdvisor resolved = builder()
                .model(fillModel ? (ChatModel) contextModel : this.model)
                .chatMemory(fillMemory ? (ChatMemory) contextMemory : this.chatMemory)
                .maxTokensBeforeSummary(maxTokensBeforeSummary).messagesToKeep(messagesToKeep).tokenCounter(tokenCounter)
                .summaryPrompt(summaryPrompt).order(order).scheduler(scheduler).build();
        resolved.SUMMARY_PREFIX = SUMMARY_PREFIX;
        return resolved;
    }

    private boolean shouldSkipSummarization() {
        return maxTokensBeforeSummary == null || this.model == null
                || !(this.chatMemory instanceof SummaryAwareChatMemory);
    }

    /**
     * 处理已有摘要的场景：
     * 1. 需要合并 existingSummary + 新增消息进行 Token 检测
     * 2. 如果需要 resummary，只对新增的非 SystemMessage 内容生成新摘要
     */
    private ChatClientRequest handleWithExistingSummary(
            ChatClientRequest chatClientRequest,
            List<ChatMessage> messages,
            String existingSummary,
            int alreadySummarized,
            SystemMessage originalSystemMessage) {

        // The stored counts are compared against the window's non-system messages only, so system
        // messages are split off before mapping.
        MessageSeparation separation = separateMessages(messages);
        // 计算 messages 窗口中哪些是新消息
        // 使用 getTotalMessageCount() 而不是 systemCount + windowNonSystemCount
        SummaryAwareChatMemory summaryMemory = (SummaryAwareChatMemory) this.chatMemory;
        int totalMessages = summaryMemory.getTotalMessageCount();
        int windowSize = separation.nonSystemMessages.size();
        // Maps the memory-wide summarized count onto this window. With 50 stored messages, 30
        // non-system messages in the window and 25 already summarized, 20 messages lie before the
        // window, so the first 5 window messages are already covered and 25 are new. If fewer were
        // summarized than lie outside the window, the value clamps to 0 and the whole window
        // counts as new.
        int summarizedInWindow = Math.max(0, alreadySummarized - (totalMessages - windowSize));

        // Copied into a fresh list because buildFilteredMessages removes leading tool results from
        // it in place.
        List<ChatMessage> newNonSystemMessages = new ArrayList<>(
                separation.nonSystemMessages.subList(summarizedInWindow, separation.nonSystemMessages.size()));

        log.debug("Total {} messages, window has {} non-system, {} already summarized in window, {} are new",
                totalMessages, windowSize, summarizedInWindow, newNonSystemMessages.size());

        // Step 2: Construct Token Count Basis set
        List<ChatMessage> filteredMessages = buildFilteredMessages(existingSummary, originalSystemMessage,
                newNonSystemMessages);

        // Step 3: Token 检测
        int totalTokens = tokenCounter.countTokens(filteredMessages);
        log.debug("Token count (summary + new messages): {}", totalTokens);

        // Even below the threshold the rebuilt list is sent, not the original, so messages already
        // covered by the summary are not resent verbatim.
        if (totalTokens < maxTokensBeforeSummary) {
            // 未达阈值 → 返回合并后的消息
            log.debug("Token count {} below threshold {}, no re-summarization needed", totalTokens,
                    maxTokensBeforeSummary);
            return createMutatedRequest(chatClientRequest, filteredMessages);
        }

        // Step 4: 增量摘要— 已存在摘要，那么对新消息时进行摘要
        log.info("Token count {} exceeds threshold {}, triggering re-summarization with {} new messages",
                totalTokens, maxTokensBeforeSummary, newNonSystemMessages.size());

        // Use index 1 as cutoff since index 0 is the new SystemMessage(summary)
        // messages in filteredMessages = [SystemMessage(prefix+existingSummary), new messages]
        int cutoffBaseIndex = 1;
        // Index 0 of filteredMessages is the summary system message, so the cutoff search starts
        // at 1 and never folds that message into the new summary.
        return performIncrementalSummarization(
                chatClientRequest,
                filteredMessages,
                existingSummary,
                cutoffBaseIndex,
                originalSystemMessage);
    }

    /**
     * 第一次触发摘要：对截断点之前的消息做摘要
     */
    private ChatClientRequest handleWithoutExistingSummary(
            ChatClientRequest chatClientRequest,
            List<ChatMessage> messages,
            SystemMessage originalSystemMessage) {

        // Counts every message, system ones included, since no summary exists yet to stand in for
        // them.
        int totalTokens = tokenCounter.countTokens(messages);
        log.debug("Token count: {}", totalTokens);

        // Under the threshold nothing is rewritten and nothing is saved to memory.
        if (totalTokens < maxTokensBeforeSummary) {
            return chatClientRequest;
        }

        log.info("Token count {} exceeds threshold {}, triggering summarization", totalTokens, maxTokensBeforeSummary);

        // Find safe cutoff point (never split AI/Tool message pairs)
        int cutoffIndex = findSafeCutoff(messages, 0);
        // A cutoff of 0 means either that too few messages exceed messagesToKeep or that no safe
        // point was found, so the request goes out unsummarized even though it is over budget.
        if (cutoffIndex <= 0) {
            log.warn("Cannot find safe cutoff point for summarization");
            return chatClientRequest;
        }

        // Everything before the cutoff is summarized, including the original system message, whose
        // text also reappears merged into the rebuilt list.
        List<ChatMessage> messagesToSummarize = new ArrayList<>(messages.subList(0, cutoffIndex));
        if (messagesToSummarize.isEmpty()) {
            log.debug("No new messages to summarize");
            return chatClientRequest;
        }

        String newSummary = createSummary(messagesToSummarize);
        // A failed model call leaves memory as it was, and the request goes out unsummarized.
        if (newSummary == null) {
            return chatClientRequest;
        }
        List<ChatMessage> newMessages = buildMessagesWithSummary(newSummary, messages, cutoffIndex,
                originalSystemMessage);

        // newMessages.size() - 1 leaves the summary system message out of the kept count.
        log.info("Summarized {} messages, keeping {} recent messages. Total summarized: {}",
                messagesToSummarize.size(), newMessages.size() - 1, cutoffIndex);

        // The stored count is of memory messages (no system ones) the summary stands for: all but
        // the kept ones; the existing-summary path measures it against getTotalMessageCount.
        saveSummary(newSummary, ((SummaryAwareChatMemory) chatMemory).getTotalMessageCount() - (newMessages.size() - 1));

        return createMutatedRequest(chatClientRequest, newMessages);
    }

    /**
     * 已存在摘要时的增量摘要
     */
    private ChatClientRequest performIncrementalSummarization(
            ChatClientRequest chatClientRequest,
            List<ChatMessage> filteredMessages,
            String existingSummary,
            int cutoffBaseIndex,
            SystemMessage originalSystemMessage) {
        // Find safe cutoff point with base offset
        int cutoffIndex = findSafeCutoff(filteredMessages, cutoffBaseIndex);
        // A cutoff still at 1 means nothing can be folded, so the merged list is sent as-is and
        // the stored summary stays unchanged.
        if (cutoffIndex <= cutoffBaseIndex) {
            log.warn("Cannot find safe cutoff point for re-summarization");
            return createMutatedRequest(chatClientRequest, filteredMessages);
        }

        // Messages to summarize: only the non-system messages before cutoff
        // Since filteredMessages = [SystemMessage(prefix+existingSummary), messages...],
        // the actual data messages start at index cutoffBaseIndex
        List<ChatMessage> messagesToSummarize = new ArrayList<>(filteredMessages.subList(cutoffBaseIndex, cutoffIndex));
        // The stored count is of memory messages the summary stands for: all but the ones after the
        // cutoff, so tool results dropped at the head of the new messages count as well.
        int newSummarizedCount = ((SummaryAwareChatMemory) chatMemory).getTotalMessageCount()
                - (filteredMessages.size() - cutoffIndex);

        if (messagesToSummarize.isEmpty()) {
            log.debug("No new messages to summarize");
            return createMutatedRequest(chatClientRequest, filteredMessages);
        }

        // The old summary and the folded messages go through the same prompt, so the model returns
        // one replacement summary rather than an addition to the old one.
        String newSummary = createSummaryWithExisting(existingSummary, messagesToSummarize);
        // A failed model call keeps the stored summary and count, and the merged list is sent, so
        // the messages that were to be folded stay in the history.
        if (newSummary == null) {
            return createMutatedRequest(chatClientRequest, filteredMessages);
        }
        List<ChatMessage> newMessages = buildMessagesWithSummaryFromFiltered(newSummary, filteredMessages, cutoffIndex,
                originalSystemMessage);

        log.info("Re-summarized {} new messages, keeping {} recent messages. Total summarized: {}",
                messagesToSummarize.size(), newMessages.size() - 1, newSummarizedCount);

        // Once saved, the next request sees the new summary and count and takes the
        // existing-summary path.
        saveSummary(newSummary, newSummarizedCount);

        return createMutatedRequest(chatClientRequest, newMessages);
    }

    // ==================== Helper Methods ====================

    /**
     * Separate messages into SystemMessages and non-SystemMessages
     */
    private MessageSeparation separateMessages(List<ChatMessage> messages) {
        // Both lists keep the messages' original relative order, which the index arithmetic in
        // handleWithExistingSummary depends on.
        List<ChatMessage> systemMessages = new ArrayList<>();
        List<ChatMessage> nonSystemMessages = new ArrayList<>();
        for (ChatMessage msg : messages) {
            if (msg instanceof SystemMessage) {
                systemMessages.add(msg);
            } else {
                nonSystemMessages.add(msg);
            }
        }
        return new MessageSeparation(systemMessages, nonSystemMessages);
    }

    /**
     * Build filtered messages for existing summary case
     */
    private List<ChatMessage> buildFilteredMessages(
            String existingSummary,
            SystemMessage originalSystemMessage,
            List<ChatMessage> newNonSystemMessages) {
        // 在添加摘要消息之前，移除开头连续的 ToolExecutionResultMessage（它们对应的工具调用已被摘要），
        // 避免生成错误的消息结构
        while (!newNonSystemMessages.isEmpty()
                && newNonSystemMessages.get(0) instanceof ToolExecutionResultMessage) {
            // Tool results at the head answer a call already folded into the summary; sending them
            // without that call would leave orphaned results. This removes from the caller's list,
            // not from a copy.
            newNonSystemMessages.remove(0);
        }
        // The summary always sits at index 0 of the result, which performIncrementalSummarization
        // relies on when it starts its cutoff search at 1.
        List<ChatMessage> filteredMessages = new ArrayList<>();
        // 如果有原始的 SystemMessage，将其与摘要合并到一个 SystemMessage 中
        if (originalSystemMessage != null) {
            // Original instructions come first, then a blank line, the prefix and the summary, so
            // the model receives a single system message.
            String combinedContent = originalSystemMessage.text() + "\n\n" + SUMMARY_PREFIX + existingSummary;
            filteredMessages.add(new SystemMessage(combinedContent));
        } else {
            filteredMessages.add(new SystemMessage(SUMMARY_PREFIX + existingSummary));
        }
        filteredMessages.addAll(newNonSystemMessages);
        return filteredMessages;
    }

    /**
     * Build messages with new summary for first summarization
     */
    private List<ChatMessage> buildMessagesWithSummary(
            String summary,
            List<ChatMessage> originalMessages,
            int cutoffIndex,
            SystemMessage originalSystemMessage) {
        // 在构建新消息列表之前，检查要保留的消息是否以 ToolExecutionResultMessage 开头
        // 如果是，需要移除它们因为它们的来源已经被摘要
        List<ChatMessage> toPreserve = new ArrayList<>(originalMessages.subList(cutoffIndex, originalMessages.size()));
        // Drops tool results at the head of the kept tail, since the calls they answer now exist
        // only inside the summary.
        removeLeadingToolResult(toPreserve);

        List<ChatMessage> newMessages = new ArrayList<>();
        // 如果有原始的 SystemMessage，将其与摘要合并到一个 SystemMessage 中
        if (originalSystemMessage != null) {
            String combinedContent = originalSystemMessage.text() + "\n\n" + SUMMARY_PREFIX + summary;
            newMessages.add(new SystemMessage(combinedContent));
        } else {
            newMessages.add(new SystemMessage(SUMMARY_PREFIX + summary));
        }
        newMessages.addAll(toPreserve);
        return newMessages;
    }

    /**
     * Build messages with new summary for re-summarization
     */
    private List<ChatMessage> buildMessagesWithSummaryFromFiltered(
            String summary,
            List<ChatMessage> filteredMessages,
            int cutoffIndex,
            SystemMessage originalSystemMessage) {
        // 在构建新消息列表之前，检查要保留的消息是否以 ToolExecutionResultMessage 开头
        List<ChatMessage> toPreserve = new ArrayList<>(filteredMessages.subList(cutoffIndex, filteredMessages.size()));
        // Same trimming as in buildMessagesWithSummary, applied to the tail after the incremental
        // cutoff.
        removeLeadingToolResult(toPreserve);

        List<ChatMessage> newMessages = new ArrayList<>();
        // 如果有原始的 SystemMessage，将其与摘要合并到一个 SystemMessage 中
        if (originalSystemMessage != null) {
            String combinedContent = originalSystemMessage.text() + "\n\n"
                    + SUMMARY_PREFIX + summary;
            newMessages.add(new SystemMessage(combinedContent));
        } else {
            newMessages.add(new SystemMessage(SUMMARY_PREFIX + summary));
        }
        newMessages.addAll(toPreserve);
        return newMessages;
    }

    /**
     * Remove leading ToolExecutionResultMessages from the list
     * These tool results are orphaned when the corresponding AI Message with tool calls has been summarized
     */
    static void removeLeadingToolResult(List<ChatMessage> messages) {
        // Removes in place and stops at the first message that is not a tool result, so tool
        // results further inside the list are kept.
        while (!messages.isEmpty() && messages.get(0) instanceof ToolExecutionResultMessage) {
            messages.remove(0);
        }
    }

    /**
     * Save summary to chat memory
     */
    private void saveSummary(String summary, int summarizedCount) {
        // The instanceof check makes this do nothing for plain memories, although before() only
        // reaches it with a SummaryAwareChatMemory.
        if (this.chatMemory instanceof SummaryAwareChatMemory) {
            ((SummaryAwareChatMemory) this.chatMemory).saveSummary(summary, summarizedCount);
            log.debug("Summary saved to chatMemory: {} chars, total summarized: {}",
                    summary.length(), summarizedCount);
        }
    }

    /**
     * Create mutated ChatClientRequest with new messages
     */
    private ChatClientRequest createMutatedRequest(
            ChatClientRequest original,
            List<ChatMessage> newMessages) {
        // Copies the request through mutate() and swaps in only the message list, carrying over
        // the context and the other request settings.
        return original.mutate()
                .chatRequest(original.chatRequest().mutable().messages(newMessages).build())
                .build();
    }

    /**
     * Helper class for separating messages
     */
    private static class MessageSeparation {
        final List<ChatMessage> systemMessages;
        final List<ChatMessage> nonSystemMessages;

        MessageSeparation(List<ChatMessage> systemMessages, List<ChatMessage> nonSystemMessages) {
            this.systemMessages = systemMessages;
            this.nonSystemMessages = nonSystemMessages;
        }
    }

    @Override
    public ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain) {
        // Summarization acts only on outgoing requests; responses pass through unchanged.
        return chatClientResponse;
    }

    /**
     * Find a safe cutoff point that doesn't split AI/Tool message pairs.
     */
    private int findSafeCutoff(List<ChatMessage> messages, int cutoffBaseIndex) {
        // 消息数不超过需保留的数量时，直接返回
        if (messages.size() <= messagesToKeep + cutoffBaseIndex) {
            // Too few messages beyond the base to keep messagesToKeep of them; returning the base
            // tells callers that nothing can be summarized.
            return cutoffBaseIndex;
        }

        // 理论上的截断位置 = size - messagesToKeep
        int targetCutoff = messages.size() - messagesToKeep;
        // 从targetCutoff开始向前搜索，保证被保留的消息内部逻辑完整，
        // 不拆开原子性的 AI/Tool 消息对
        for (int i = targetCutoff; i >= cutoffBaseIndex; i--) {
            // Walks backward from size - messagesToKeep, so when a point is unsafe more messages
            // are kept, never fewer: with 30 messages and 20 to keep, the search starts at 10, and
            // if index 10 is a tool result it tries 9, then 8, down to the base.
            if (isSafeCutoffPoint(messages, i)) {
                return i;
            }
        }

        // Reached only when even the base index is unsafe; callers treat the base as no cutoff.
        return cutoffBaseIndex;
    }

    /**
     * Check if cutoff point is safe (doesn't split AI/Tool pairs).
     */
    private boolean isSafeCutoffPoint(List<ChatMessage> messages, int cutoffIndex) {
        // A cutoff at or beyond the end keeps nothing, so it cannot split a pair.
        if (cutoffIndex >= messages.size()) {
            return true;
        }
        // cutoffIndex 指向的消息不能是工具结果消息
        ChatMessage firstPreserved = messages.get(cutoffIndex);
        // A tool result as the first kept message would leave its originating call on the
        // summarized side.
        if (firstPreserved instanceof ToolExecutionResultMessage
                || firstPreserved instanceof ToolResponseMessage) {
            return false;
        }

        // Check if there's an AI message with tool calls on one side of the cutoff whose response is on the other
        // 搜索范围 [backward: cutoff-5, forward: cutoff+ 5]
        int searchStart = Math.max(0, cutoffIndex - SEARCH_RANGE_FOR_TOOL_PAIRS);
        // Only AI messages in [cutoff - 5, cutoff + 5), clipped to the list bounds, are checked; a
        // tool-calling message farther away whose response crosses the cutoff is not looked at.
        int searchEnd = Math.min(messages.size(), cutoffIndex + SEARCH_RANGE_FOR_TOOL_PAIRS);

        for (int i = searchStart; i < searchEnd; i++) {
            // hasToolCalls has already confirmed the type, so the cast below succeeds.
            if (hasToolCalls(messages.get(i))) {
                AiMessage aiMessage = (AiMessage) messages.get(i);
                Set<String> toolCallIds = extractToolCallIds(aiMessage);
                if (cutoffSeparatesToolPair(messages, i, cutoffIndex, toolCallIds)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasToolCalls(ChatMessage message) {
        return message instanceof AiMessage aiMessage && aiMessage.hasToolExecutionRequests();
    }

    private Set<String> extractToolCallIds(AiMessage aiMessage) {
        // Calls without an id are skipped, so an AI message whose calls all lack ids yields an
        // empty set that no response can match.
        Set<String> toolCallIds = new HashSet<>();
        for (ToolExecutionRequest toolCall : aiMessage.toolExecutionRequests()) {
            String callId = toolCall.id();
            if (callId != null) {
                toolCallIds.add(callId);
            }
        }
        return toolCallIds;
    }

    private boolean cutoffSeparatesToolPair(
            List<ChatMessage> messages,
            int aiMessageIndex,
            int cutoffIndex,
            Set<String> toolCallIds) {
        // Scans to the end of the list, not just the search window, for ToolResponseMessages that
        // answer any of this message's call ids; standalone ToolExecutionResultMessages are not
        // matched here.
        for (int j = aiMessageIndex + 1; j < messages.size(); j++) {
            ChatMessage message = messages.get(j);
            if (message instanceof ToolResponseMessage toolResponseMessage
                    && toolResponseMessage.getResponses().stream()
                    .anyMatch(response -> toolCallIds.contains(response.id()))) {
                boolean aiBeforeCutoff = aiMessageIndex < cutoffIndex;
                boolean toolBeforeCutoff = j < cutoffIndex;
                // Since j always comes after the AI message, a mismatch means the call is
                // summarized while its response is kept: with the AI message at 8 and its response
                // at 10, cutoff 9 is unsafe and cutoff 11 is safe.
                if (aiBeforeCutoff != toolBeforeCutoff) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Create summary of the given messages.
     * 创建新摘要
     */
    private String createSummary(List<ChatMessage> messages) {
        // Returns a fixed placeholder for an empty list without calling the model; both callers
        // already return earlier on empty input.
        if (messages.isEmpty()) {
            return "No previous conversation.";
        }
        StringBuilder messageText = new StringBuilder();

        for (ChatMessage msg : messages) {
            String role = getRoleName(msg);
            // Messages with null or empty text add no line, so an AI message that carries only
            // tool calls leaves no trace in the transcript.
            if (null != msg.text() && !msg.text().isEmpty()) {
                messageText.append(role)
                        .append(": ")
                        .append(msg.text())
                        .append('\n');
            }
        }
        String prompt = String.format(summaryPrompt, messageText);
        try {
            // Blocking model call; on any exception null is returned, and the caller saves no
            // summary.
            ChatResponse response = model.chat(new UserMessage(prompt));
            return response.aiMessage().getText();
        } catch (Exception e) {
            log.error("Failed to create summary: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Create summary by combining existing summary with new messages.
     */
    private String createSummaryWithExisting(String existingSummary, List<ChatMessage> newMessages) {
        StringBuilder messageText = new StringBuilder();
        // The previous summary is given as the first transcript line so the model merges it with
        // the new messages into one result.
        messageText.append("Summary").append(": ");
        messageText.append(existingSummary).append("\n");

        for (ChatMessage msg : newMessages) {
            String role = getRoleName(msg);
            if (null != msg.text() && !msg.text().isEmpty()) {
                messageText.append(role)
                        .append(": ")
                        .append(msg.text())
                        .append('\n');
            }
        }
        String prompt = String.format(summaryPrompt, messageText);

        try {
            ChatResponse response = model.chat(new UserMessage(prompt));
            return response.aiMessage().getText();
        } catch (Exception e) {
            log.error("Failed to create summary with existing: {}", e.getMessage());
            // On failure null is returned; the caller keeps the old summary and the new messages.
            return null;
        }
    }

    /**
     * Get the display name for a chat message (for summary prompt).
     */
    private String getRoleName(ChatMessage message) {
        // Message types other than these four are labelled Unknown in the transcript.
        if (message instanceof UserMessage) {
            return "Human";
        } else if (message instanceof AiMessage) {
            return "Assistant";
        } else if (message instanceof SystemMessage) {
            return "System";
        } else if (message instanceof ToolExecutionResultMessage toolExecutionResultMessage) {
            // The tool name is placed in the label so the model can tell results from different
            // tools apart.
            return "Tool `" + toolExecutionResultMessage.toolName() + "` Execution Result";
        }
        return "Unknown";
    }

    /**
     * Builder for SummarizationAdvisor.
     */
    public static class Builder {

        private ChatModel model;

        /**
         * Left null unless set, which keeps the built advisor inactive.
         */
        private Integer maxTokensBeforeSummary;

        private int messagesToKeep = DEFAULT_MESSAGES_TO_KEEP;

        /**
         * Defaults to the four-characters-per-token estimate from TokenCounter.
         */
        private TokenCounter tokenCounter = TokenCounter.approximateMsgCounter();

        private String summaryPrompt = DEFAULT_SUMMARY_PROMPT;

        private int order = DEFAULT_ORDER;

        private Scheduler scheduler = BaseAdvisor.getDefaultScheduler();

        /**
         * Optional; when null, the advisor looks for a memory in each request's context.
         */
        private ChatMemory chatMemory;

        public Builder model(ChatModel model) {
            this.model = model;
            return this;
        }

        public Builder maxTokensBeforeSummary(Integer maxTokens) {
            this.maxTokensBeforeSummary = maxTokens;
            return this;
        }

        /**
         * Not range-checked; with 0 the target cutoff is the list end, which isSafeCutoffPoint
         * always accepts, so every message after the base is summarized.
         */
        public Builder messagesToKeep(int count) {
            this.messagesToKeep = count;
            return this;
        }

        public Builder summaryPrompt(String prompt) {
            this.summaryPrompt = prompt;
            return this;
        }

        public Builder tokenCounter(TokenCounter counter) {
            this.tokenCounter = counter;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder scheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public Builder chatMemory(ChatMemory chatMemory) {
            this.chatMemory = chatMemory;
            return this;
        }

        public SummarizationAdvisor build() {
            return new SummarizationAdvisor(this);
        }
    }
}
