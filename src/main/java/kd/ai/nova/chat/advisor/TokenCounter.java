/*
 * Estimates how many tokens a list of chat messages uses, giving SummarizationAdvisor a number to
 * compare with its threshold. Any lambda can implement it, and the built-in factory derives the
 * estimate from character counts.
 */
package kd.ai.nova.chat.advisor;

import java.util.List;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.tool.ToolExecutionRequest;

/**
 * Function to count tokens in a list of messages.
 */
@FunctionalInterface
public interface TokenCounter {

    /**
     * Count the total number of tokens in the given messages.
     *
     * @param messages the messages to count tokens for
     * @return the total token count
     */
    int countTokens(List<ChatMessage> messages);

    /**
     * Create a default approximate token counter with 4 characters per token
     */
    static TokenCounter approximateMsgCounter() {
        return approximateMsgCounter(DEFAULT_CHARS_PER_TOKEN);
    }

    /**
     * Default number of characters per token for approximate counting.
     */
    int DEFAULT_CHARS_PER_TOKEN = 4;

    /**
     * Create an approximate token counter based on character count.
     *
     * @param charsPerToken number of characters per token estimate
     * @return a TokenCounter that approximates token count
     */
    static TokenCounter approximateMsgCounter(int charsPerToken) {
        // Each text is divided on its own with integer division, so remainders are lost per text:
        // at 4 characters per token a 10-character text counts 2 and a 3-character text counts 0.
        // charsPerToken must be positive, since 0 throws ArithmeticException on the first non-null
        // text.
        return messages -> {
            int total = 0;
            for (ChatMessage msg : messages) {
                // A ToolResponseMessage is measured by the texts of the results it bundles, not by
                // its own text.
                if (msg instanceof ToolResponseMessage toolResponseMessage) {
                    for (ToolExecutionResultMessage response : toolResponseMessage.getResponses()) {
                        String text = response.text();
                        if (text != null) {
                            total += text.length() / charsPerToken;
                        }
                    }
                } else if (msg instanceof AiMessage aiMessage) {
                    if (aiMessage.getText() != null) {
                        total += aiMessage.getText().length() / charsPerToken;
                    }
                    // For AI messages both the reply text and each tool call's argument string
                    // count; tool names and ids do not.
                    if (aiMessage.hasToolExecutionRequests()) {
                        for (ToolExecutionRequest toolCall : aiMessage.toolExecutionRequests()) {
                            String arguments = toolCall.arguments();
                            if (arguments != null) {
                                total += arguments.length() / charsPerToken;
                            }
                        }
                    }
                } else if (msg instanceof ToolExecutionResultMessage) {
                    ToolExecutionResultMessage resultMsg = (ToolExecutionResultMessage) msg;
                    if (resultMsg.text() != null) {
                        total += resultMsg.text().length() / charsPerToken;
                    }
                } else if (msg.text() != null) {
                    total += msg.text().length() / charsPerToken;
                }
            }
            return total;
        };
    }
}
