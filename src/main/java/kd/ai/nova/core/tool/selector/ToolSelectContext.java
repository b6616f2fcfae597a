/*
 * Immutable request facts built through its builder and passed to every ToolSelector.select call.
 * No field is validated, so each getter may return null. LlmToolSelector treats a null or blank
 * query as a reason to keep every candidate.
 */
package kd.ai.nova.core.tool.selector;

import kd.ai.nova.util.Nullable;

/**
 * What a tool selector knows of the request: the last user query (null when there is none), the
 * agent name and the conversation id.
 */
public class ToolSelectContext {

    @Nullable
    private final String userQuery;
    @Nullable
    private final String agentName;
    @Nullable
    private final String conversationId;

    /**
     * Fields are read from the builder once, so later changes to the builder do not reach a
     * context that is already built.
     */
    private ToolSelectContext(Builder builder) {
        this.userQuery = builder.userQuery;
        this.agentName = builder.agentName;
        this.conversationId = builder.conversationId;
    }

    @Nullable
    public String getUserQuery() {
        return userQuery;
    }

    @Nullable
    public String getAgentName() {
        return agentName;
    }

    @Nullable
    public String getConversationId() {
        return conversationId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String userQuery;
        private String agentName;
        private String conversationId;

        /**
         * Neither null nor blank text is rejected here; deciding what they mean is left to each
         * selector.
         */
        public Builder userQuery(String userQuery) {
            this.userQuery = userQuery;
            return this;
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several contexts.
         */
        public ToolSelectContext build() {
            return new ToolSelectContext(this);
        }
    }
}
