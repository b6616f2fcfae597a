/*
 * Checks that askUser declares one required string parameter, question, and that a call answers
 * with a fixed placeholder whatever the question, even with a null context.
 */
package kd.ai.nova.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AskUserToolTest {

    @Test
    void offersAskUserWithARequiredQuestionAndAnswersWithThePlaceholder() {
        AskUserTool tool = new AskUserTool();

        assertEquals("askUser", tool.name());
        assertEquals(List.of("question"), tool.getToolSpecification().parameters().required());
        assertEquals("string", tool.getToolSpecification().parameters().properties().get("question").get("type"));
        assertEquals("[Pending user input - will inject via EDIT]", tool.call("{\"question\":\"Which city?\"}", null));
    }
}
