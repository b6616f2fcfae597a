/*
 * Checks that a tool selector narrows the tools sent to the model, while the two built-in tools
 * that come with SkillAdvisor are always offered. Three selectors are tried in turn: a lambda that
 * keeps only clock, LlmToolSelector, which sends its own model request before the real one, and a
 * selector that throws. When the selector throws, the chat still completes, and only the built-ins
 * are offered.
 */
package kd.ai.nova.chat.advisor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.tool.selector.LlmToolSelector;
import kd.ai.nova.core.tool.selector.ToolSelectContext;
import kd.ai.nova.core.tool.selector.ToolSelector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

class ToolSelectionAdvisorTest extends StandInModelTest {

    @Test
    void onlySelectedToolsAndTheBuiltInOnesReachTheModel(@TempDir Path dir) throws Exception {
        // Gives the registered skill a SKILL.md in the temp directory.
        Files.writeString(dir.resolve("SKILL.md"), "Greet politely.");
        SkillRegistry registry = new SkillRegistry().register(new SkillMetadata("greeting", "How to greet", dir.toString()));
        List<ToolSelectContext> seen = new ArrayList<>();
        // Records every context it receives and keeps only the tool named clock.
        ToolSelector clockOnly = (tools, context) -> {
            seen.add(context);
            return tools.stream().filter(t -> t.name().equals("clock")).collect(Collectors.toList());
        };
        // Every offered list is expected to start with these two, ahead of whatever the selector
        // chose.
        List<String> builtIns = List.of("list_skill_files", "read_skill_file");

        ChatClient byCaller = ChatClient.builder(options()).defaultAdvisors(new SkillAdvisor(registry))
                .defaultTools(new Clock(), new Weather()).defaultToolSelector(clockOnly).build();
        assertEquals("Tool results: clock=noon", byCaller.request().conversationId("s-1").user("clock or weather").call().aiMessage().text());
        List<String> offered = new ArrayList<>(builtIns);
        offered.add("clock");
        // The first-round request offered the built-ins and then clock. Weather was filtered out.
        assertEquals(offered, tools(server.requests().get(server.requests().size() - 2).body()));
        // The context hands the selector both the user's text and the conversation id.
        assertEquals("clock or weather", seen.get(0).getUserQuery());
        assertEquals("s-1", seen.get(0).getConversationId());

        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new SkillAdvisor(registry))
                .defaultTools(new Clock(), new Weather()).build();
        for (boolean stream : new boolean[] {false, true}) {
            int before = server.requests().size();
            assertEquals("Tool results: weather=sunny in null",
                    answer(client.request().toolSelector(new LlmToolSelector()).user("what is the weather"), stream));
            // This pass's requests: first the selector's own request, then the chat request with
            // the chosen tools.
            List<ModelServer.Received> sent = server.requests().subList(before, server.requests().size());
            // The selector's request opens with a system prompt that starts "You select the
            // tools".
            assertTrue(messages(sent.get(0).body()).get(0).startsWith("system:You select the tools"), sent.toString());
            offered = new ArrayList<>(builtIns);
            offered.add("weather");
            assertEquals(offered, tools(sent.get(1).body()));
        }

        ToolSelector failing = (tools, context) -> {
            throw new IllegalStateException("selector down");
        };
        // A throwing selector does not fail the call. The answer comes back as the user's text,
        // and only the built-ins were offered.
        assertEquals("clock or weather", client.request().toolSelector(failing).user("clock or weather").call().aiMessage().text());
        assertEquals(builtIns, tools(lastBody()));
    }
}
