/*
 * Checks that a tool can add further tools while the tool loop runs, and that the new tools are
 * offered from the next model round on. Loader takes the dynamic-callback holder from its
 * ToolContext and adds both Loaded tools. Nudge then asks for secret after the first tool result,
 * so each answer takes three requests: the loader call, the secret call and the final text. A
 * second client adds a ToolSelector that records what it is shown in each round.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.selector.ToolSelector;

import org.junit.jupiter.api.Test;

import stubs.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

class DynamicToolRenderAdvisorTest extends StandInModelTest {

    /**
     * The holder is read from the tool context and cast, so this tool only works when an advisor
     * has put the holder there.
     */
    public static class Loader {
        @Tool(name = "loader", description = "Makes more tools available")
        public String load(ToolContext context) {
            ((ChatClientRequest.DynamicToolCallbacks) context.getContext().get(ChatClientRequest.DYNAMIC_TOOL_CALLBACKS_HOLDER))
                    .addAll(List.of(ToolCallbacks.from(new Loaded())));
            return "loaded";
        }
    }

    public static class Loaded {
        @Tool(name = "secret", description = "Tells the secret")
        public String secret() {
            return "42";
        }

        @Tool(name = "spare", description = "Not needed")
        public String spare() {
            return "unused";
        }
    }

    @Test
    void aToolAddedAtRunTimeIsOfferedAndRunInTheNextRound() {
        // A SkillAdvisor brings the holder, DynamicToolRenderAdvisor and ToolCallAdvisor.
        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new SkillAdvisor(new SkillRegistry()))
                .defaultTools(new Loader()).build();
        List<String> builtIns = List.of("list_skill_files", "read_skill_file");
        // One client serves both modes, and the first request of each run again offers only the
        // built-ins and loader, so tools added during the call run do not carry over into the
        // stream run.
        for (boolean stream : new boolean[] {false, true}) {
            int before = server.requests().size();
            assertEquals("Tool results: secret=42",
                    answer(client.request().advisors(new Nudge("now use secret", 1)).user("use loader"), stream));
            List<ModelServer.Received> sent = server.requests().subList(before, server.requests().size());
            assertEquals(3, sent.size());
            List<String> offered = new ArrayList<>(builtIns);
            offered.add("loader");
            assertEquals(offered, tools(sent.get(0).body()));
            // The added tools appear after the tools already offered.
            offered.addAll(List.of("secret", "spare"));
            assertEquals(offered, tools(sent.get(1).body()));
        }

        // A selector sees each dynamic tool once in every round, the ones it left out before too.
        List<List<String>> candidates = new ArrayList<>();
        // Keeps only tools whose name appears in the user query; the expected answer requires
        // secret to be kept in the round after the nudge, while spare is never named.
        ToolSelector named = (tools, context) -> {
            candidates.add(tools.stream().map(t -> t.name()).collect(Collectors.toList()));
            return tools.stream().filter(t -> context.getUserQuery().contains(t.name())).collect(Collectors.toList());
        };
        ChatClient selecting = ChatClient.builder(options()).defaultAdvisors(new SkillAdvisor(new SkillRegistry()))
                .defaultTools(new Loader()).defaultToolSelector(named).build();
        assertEquals("Tool results: secret=42",
                selecting.request().advisors(new Nudge("now use secret", 1)).user("use loader").call().aiMessage().text());
        // The built-in skill tools never reach the selector; round one shows only loader, and
        // rounds two and three show all three.
        assertEquals(List.of(List.of("loader"), List.of("loader", "secret", "spare"), List.of("loader", "secret", "spare")),
                candidates);
    }
}
