package kd.ai.nova.core.tool.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.util.Nullable;

/**
 * Asks a chat model which candidate tools fit the user query: the candidates' names and
 * descriptions go in a system message, the query is the user message, and the candidates whose
 * names the answer contains are kept. Without a query every candidate is kept. The model may be
 * set later (ToolSelectionAdvisor sets the request's chat model on a selector that has none).
 */
public class LlmToolSelector implements ToolSelector {

    private static final String INSTRUCTIONS = "You select the tools an assistant needs to answer the user's request. "
            + "Available tools (name: description):\n%s\n"
            + "Reply with the names of the tools that fit the request, separated by commas, and nothing else. "
            + "Reply NONE if no tool fits.";

    @Nullable
    private volatile ChatModel selectionModel;

    public LlmToolSelector() {
    }

    public LlmToolSelector(@Nullable ChatModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    @Nullable
    public ChatModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(@Nullable ChatModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    @Override
    public List<ToolCallback> select(List<ToolCallback> candidates, ToolSelectContext context) {
        String query = context != null ? context.getUserQuery() : null;
        if (candidates.isEmpty() || query == null || query.trim().isEmpty()) {
            return candidates;
        }
        ChatModel model = selectionModel;
        if (model == null) {
            throw new IllegalStateException("LlmToolSelector has no selection model");
        }
        StringBuilder tools = new StringBuilder();
        for (ToolCallback candidate : candidates) {
            tools.append("- ").append(candidate.name()).append(": ")
                    .append(candidate.getToolSpecification().description()).append('\n');
        }
        ChatResponse response = model.chat(new SystemMessage(String.format(INSTRUCTIONS, tools)), new UserMessage(query));
        String answer = response != null && response.aiMessage() != null ? response.aiMessage().text() : null;
        List<ToolCallback> selected = new ArrayList<>();
        if (answer == null) {
            return selected;
        }
        for (ToolCallback candidate : candidates) {
            // The name must stand alone, so "search" is not found inside "web_search".
            Pattern name = Pattern.compile("(?<![\\w-])" + Pattern.quote(candidate.name()) + "(?![\\w-])",
                    Pattern.UNICODE_CHARACTER_CLASS);
            if (name.matcher(answer).find()) {
                selected.add(candidate);
            }
        }
        return selected;
    }
}
