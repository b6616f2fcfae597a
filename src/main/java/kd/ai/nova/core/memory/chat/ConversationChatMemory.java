/*
 * Chat memory that serves many conversations from one ChatMemoryStore. It reads the conversation
 * id from ChatMemoryContext on every call, so that context must be set before each method runs.
 * Messages pass straight to the store, and reads hand maxMessages to it as the limit. Summaries
 * are written as a small JSON object holding the text, the SUMMARY tag and the covered count. When
 * the stored string is not such an object, readers fall back to treating it as plain text.
 */
package kd.ai.nova.core.memory.chat;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.memory.ChatMemoryContext;
import kd.ai.nova.core.memory.SummaryAwareChatMemory;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;
import kd.ai.nova.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文对话记忆，多个线程(会话)共用一个 ChatMemoryStore
 * <p>
 * 会话 id 取自 ChatMemoryContext，每次读取最多返回 maxMessages 条消息。
 */
public class ConversationChatMemory implements SummaryAwareChatMemory {

    private static final Logger log = LoggerFactory.getLogger(ConversationChatMemory.class);

    /**
     * JSON 序列化用的 ObjectMapper
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Validated to be greater than zero at build time; the Builder defaults it to 100.
     */
    private final Integer maxMessages;
    private final ChatMemoryStore store;

    private ConversationChatMemory(Builder builder) {
        this.maxMessages = ValidationUtils.ensureGreaterThanZero(builder.maxMessages, "maxMessages");
        this.store = ValidationUtils.ensureNotNull(builder.store, "store");
    }

    @Override
    public void add(ChatMessage message) {
        store.addMessage(ChatMemoryContext.getConversationId(), message);
    }

    @Override
    public void add(List<ChatMessage> messages) {
        store.addMessages(ChatMemoryContext.getConversationId(), messages);
    }

    @Override
    public List<ChatMessage> messages() {
        return store.getMessages(ChatMemoryContext.getConversationId(), maxMessages);
    }

    @Override
    public void clear() {
        // Removes the summary as well, so a cleared conversation keeps neither messages nor
        // summary.
        store.deleteMessages(ChatMemoryContext.getConversationId());
        store.deleteSummary(ChatMemoryContext.getConversationId());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 摘要数据内部类，用于 JSON 序列化/反序列化
     */
    private static class SummaryData {
        /**
         * Mirrors the stored JSON object; readers use text and count only when type equals
         * SUMMARY.
         */
        private final String text;
        private final String type;
        private final int count;

        /**
         * Lets Jackson build this immutable object through the constructor from the text, type and
         * count properties.
         */
        @JsonCreator
        SummaryData(@JsonProperty("text") String text,
                    @JsonProperty("type") String type,
                    @JsonProperty("count") int count) {
            this.text = text;
            this.type = type;
            this.count = count;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * 解析摘要数据（JSON 或 plain-text）
     */
    private SummaryData parseSummaryData(String rawData) {
        // Null or empty input yields null, which callers read as "no structured summary".
        if (rawData == null || rawData.isEmpty()) {
            return null;
        }

        // 尝试作为 JSON 解析
        try {
            return OBJECT_MAPPER.readValue(rawData, SummaryData.class);
        } catch (JsonProcessingException e) {
            // 作为 plain-text 回退
            log.debug("Failed to parse summary data as JSON, treating as plain text: {}", e.getMessage());
            // Any JSON failure returns null instead of throwing, so callers fall back to the raw
            // string. Plain text such as "hello" is one such failure.
            return null;
        }
    }

    /**
     * 序列化摘要数据为 JSON
     */
    private String serializeSummaryData(String summary, int count) {
        try {
            SummaryData data = new SummaryData(summary, SUMMARY_TYPE, count);
            return OBJECT_MAPPER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize summary data", e);
            // On failure the bare summary is stored, and later reads treat it as plain text with
            // count 0.
            return summary;
        }
    }

    @Override
    public String getSummary() {
        String rawData = store.getSummary(ChatMemoryContext.getConversationId());
        if (rawData == null || rawData.isEmpty()) {
            return null;
        }

        // 解析 JSON 或 plain-text
        SummaryData data = parseSummaryData(rawData);
        // Example: a stored object with text "abc", type SUMMARY and count 5 returns "abc". A
        // stored plain "abc" fails parsing and is returned unchanged.
        if (data != null && SUMMARY_TYPE.equals(data.getType())) {
            return data.getText();
        }

        // 回退：返回原始字符串
        return rawData;
    }

    @Override
    public int getSummarizedMessageCount() {
        String rawData = store.getSummary(ChatMemoryContext.getConversationId());
        if (rawData == null || rawData.isEmpty()) {
            return 0;
        }

        // 解析 JSON 获取计数
        SummaryData data = parseSummaryData(rawData);
        // Plain text, or an object with a different type, yields 0, because only the tagged JSON
        // carries a count.
        if (data != null && SUMMARY_TYPE.equals(data.getType())) {
            return data.getCount();
        }

        // 回退：plain-text 格式没有计数，返回 0
        return 0;
    }

    @Override
    public void saveSummary(String summary, int summarizedCount) {
        String id = ChatMemoryContext.getConversationId();
        // For example, ("abc", 5) becomes a JSON object with text "abc", type SUMMARY and count 5.
        String jsonData = serializeSummaryData(summary, summarizedCount);
        store.saveSummary(id, jsonData);
        // Logs only the summary length, never its content; a null summary logs 0 chars.
        log.debug("Summary saved for conversation {}: {} chars, {} messages summarized",
                id, summary != null ? summary.length() : 0, summarizedCount);
    }

    @Override
    public void clearSummary() {
        String id = ChatMemoryContext.getConversationId();
        store.deleteSummary(id);
        log.debug("Summary cleared for conversation {}", id);
    }

    @Override
    public int getTotalMessageCount() {
        // Unlike messages(), no maxMessages limit is passed here.
        return store.getTotalMessageCount(ChatMemoryContext.getConversationId());
    }

    public static class Builder {
        /**
         * Used when maxMessages() is never called; the store has no default and must be set before
         * build.
         */
        private Integer maxMessages = 100;
        private ChatMemoryStore store;

        /**
         * @deprecated the conversation id is taken from ChatMemoryContext; this value is ignored
         */
        @Deprecated
        public Builder id(String id) {
            // Ignores the argument and only logs a warning.
            ConversationChatMemory.log.warn("Id is @Deprecated，Please setting to chatClient.request().conversationId(xx)");
            return this;
        }

        public Builder maxMessages(Integer maxMessages) {
            this.maxMessages = maxMessages;
            return this;
        }

        public Builder chatMemoryStore(ChatMemoryStore store) {
            this.store = store;
            return this;
        }

        public ConversationChatMemory build() {
            return new ConversationChatMemory(this);
        }
    }
}
