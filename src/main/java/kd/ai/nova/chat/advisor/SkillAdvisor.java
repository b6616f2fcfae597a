/*
 * Offers the skills of a SkillRegistry to the model. It provides ReadSkillFileTool's callbacks
 * (list_skill_files, read_skill_file), which the client builder puts ahead of the other tools, and
 * requires DynamicToolRenderAdvisor and ToolCallAdvisor, which the builder adds when missing. Before
 * each request it tells the model the registered skills' names and descriptions at the end of the
 * first system message (or in a new one when there is none). It runs outside the tool loop, so
 * the skills are listed once per request.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.AdvisorDependencies;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.tools.skill.ReadSkillFileTool;
import kd.ai.nova.util.Assert;

public class SkillAdvisor implements BaseAdvisor, AdvisorDependencies, ToolCallbackProvider {

    private final SkillRegistry skillRegistry;
    private final int order;

    public SkillAdvisor(SkillRegistry skillRegistry) {
        this(skillRegistry, HIGHEST_PRECEDENCE + 200);
    }

    public SkillAdvisor(SkillRegistry skillRegistry, int order) {
        Assert.notNull(skillRegistry, "skillRegistry cannot be null");
        this.skillRegistry = skillRegistry;
        this.order = order;
    }

    @Override
    public ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain) {
        List<SkillMetadata> skills = skillRegistry.list();
        if (skills.isEmpty()) {
            return chatClientRequest;
        }
        StringBuilder text = new StringBuilder("You can use these skills. Each skill is a folder of files: "
                + "list them with " + ReadSkillFileTool.LIST_SKILL_FILEs + " and read them with "
                + ReadSkillFileTool.READ_SKILL_FILE + " before you follow a skill.\n");
        for (SkillMetadata skill : skills) {
            text.append("- ").append(skill.getName()).append(": ").append(skill.getDescription()).append('\n');
        }
        List<ChatMessage> messages = new ArrayList<>(chatClientRequest.chatRequest().messages());
        int first = 0;
        while (first < messages.size() && !(messages.get(first) instanceof SystemMessage)) {
            first++;
        }
        if (first < messages.size()) {
            messages.set(first, new SystemMessage(((SystemMessage) messages.get(first)).text() + "\n\n" + text));
        } else {
            messages.add(0, new SystemMessage(text.toString()));
        }
        return chatClientRequest.mutate()
                .chatRequest(chatClientRequest.chatRequest().mutable().messages(messages).build())
                .build();
    }

    @Override
    public ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain) {
        return chatClientResponse;
    }

    @Override
    public List<Class<? extends Advisor>> getRequiredAdvisors() {
        return List.of(DynamicToolRenderAdvisor.class, ToolCallAdvisor.class);
    }

    @Override
    public ToolCallback[] getToolCallbacks() {
        return ReadSkillFileTool.createToolCallbacks(skillRegistry).toArray(new ToolCallback[0]);
    }

    @Override
    public int getOrder() {
        return order;
    }
}
