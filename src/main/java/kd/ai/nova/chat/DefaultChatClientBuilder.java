/*
 * Collects client-wide defaults (system text, agent name, advisors, tools, tool selectors,
 * observation registry) and assembles a DefaultChatClient in build(). build works on copies of the
 * advisor and tool lists. It first adds advisors that the configured advisors declare as required.
 * It then pulls tools from advisors that also provide tools, puts them ahead of the user's tools,
 * and falls back to the shared observation registry when none was set. Both the blocking and the
 * streaming model come from the same ChatModelBuilder.
 */
package kd.ai.nova.chat;

import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.nova.chat.advisor.DynamicToolRenderAdvisor;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.chat.advisor.api.AdvisorDependencies;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.core.tool.selector.ToolSelector;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.util.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChatClientBuilder implements ChatClient.Builder {
    private static final Logger logger = LoggerFactory.getLogger(DefaultChatClientBuilder.class);
    /**
     * Stays null until set, or until build() fills it from ObservationFactory.
     */
    private ObservationRegistry observationRegistry;
    private final ChatModelBuilder modelBuilder;
    private final List<Advisor> advisors = new ArrayList<>();
    private final List<ToolCallback> toolCallbacks = new ArrayList<>();
    private final List<ToolCallbackProvider> toolCallbackProviders = new ArrayList<>();
    private String systemText;
    private String agentName;
    /**
     * Passed unchanged to the client constructor as its conversation id.
     */
    private String conversationId;
    private final List<ToolSelector> defaultToolSelectors = new ArrayList<>();

    public DefaultChatClientBuilder(ChatModelBuilder modelBuilder) {
        this.modelBuilder = modelBuilder;
    }

    @Override
    public ChatClient.Builder defaultSystem(String text) {
        this.systemText = text;
        return this;
    }

    @Override
    public ChatClient.Builder agentName(String agentName) {
        this.agentName = agentName;
        return this;
    }

    @Override
    public ChatClient.Builder conversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    @Override
    public ChatClient.Builder defaultAdvisors(Advisor... advisors) {
        // Added in order with duplicates kept; the client later lets a request advisor of the same
        // name replace one of these.
        for(Advisor a : advisors) {
            this.advisors.add(a);
        }
        return this;
    }

    @Override
    public ChatClient.Builder defaultTools(ToolCallback... toolCallbacks) {
        if(toolCallbacks != null && toolCallbacks.length > 0) {
            this.toolCallbacks.addAll(Arrays.asList(toolCallbacks));
        }
        return this;
    }

    @Override
    public ChatClient.Builder defaultTools(ToolCallbackProvider... toolCallbackProviders) {
        if(toolCallbackProviders != null && toolCallbackProviders.length > 0) {
            // Provider callbacks are flattened into the same list as direct tools, so providers
            // are read when this method is called, not at build time.
            this.toolCallbacks.addAll(Arrays.stream(toolCallbackProviders)
                    .map(ToolCallbackProvider::getToolCallbacks)
                    .flatMap(Arrays::stream)
                    .collect(Collectors.toList()));
        }
        return this;
    }

    @Override
    public ChatClient.Builder defaultTools(Object... toolObjects) {
        if(toolObjects != null) {
            this.toolCallbacks.addAll(Arrays.asList(ToolCallbacks.from(toolObjects)));
        }
        return this;
    }

    @Override
    public ChatClient.Builder observationRegistry(ObservationRegistry observationRegistry){
        // A null registry is rejected here; to get the shared default, leave it unset and let
        // build() supply it.
        Assert.notNull(observationRegistry, "observationRegistry must not be null");
        this.observationRegistry = observationRegistry;
        return this;
    }

    @Override
    public ChatClient.Builder defaultToolSelector(ToolSelector selector) {
        if (selector != null) {
            this.defaultToolSelectors.add(selector);
        }
        return this;
    }

    @Override
    public ChatClient.Builder defaultToolSelectors(List<ToolSelector> selectors) {
        if (selectors != null) {
            this.defaultToolSelectors.addAll(selectors);
        }
        return this;
    }

    @Override
    public ChatClient build() {
        // The copies keep the builder's own lists unchanged, so build() can run again without
        // piling up auto-added advisors or advisor tools.
        List<Advisor> finalAdvisors = new ArrayList<>(this.advisors);
        List<ToolCallback> finalToolCallbacks = new ArrayList<>(this.toolCallbacks);

        injectAdvisorDependencies(finalAdvisors);
        // Runs after dependency injection so tools from auto-added advisors are collected too.
        collectAdvisorToolCallbacks(finalAdvisors, finalToolCallbacks);

        createDefaultObservation();
        return new DefaultChatClient(
                modelBuilder.build(), modelBuilder.buildStream(),
                finalAdvisors, systemText,
                new ArrayList<>(finalToolCallbacks),
                observationRegistry, agentName, conversationId,
                new ArrayList<>(defaultToolSelectors)
        );
    }

    private void injectAdvisorDependencies(List<Advisor> finalAdvisors) {
        // Only advisors given by the caller are checked for requirements; an advisor added here is
        // not itself inspected for further ones.
        for (Advisor advisor : this.advisors) {
            if (!(advisor instanceof AdvisorDependencies)) {
                continue;
            }
            AdvisorDependencies deps = (AdvisorDependencies) advisor;
            for (Class<? extends Advisor> requiredType : deps.getRequiredAdvisors()) {
                // isInstance is used, so a subclass that is already present satisfies the
                // requirement and no default is added.
                if (hasAdvisor(finalAdvisors, requiredType)) {
                    continue;
                }
                Advisor defaultAdvisor = createDefaultAdvisor(requiredType);
                // A type that could not be created is skipped after the warning, so build() still
                // succeeds without it.
                if (defaultAdvisor != null) {
                    finalAdvisors.add(defaultAdvisor);
                    logAdvisorAdded(defaultAdvisor, advisor);
                }
            }
        }
    }

    private void collectAdvisorToolCallbacks(List<Advisor> advisors, List<ToolCallback> existingTools) {
        List<ToolCallback> advisorTools = new ArrayList<>();
        for (Advisor advisor : advisors) {
            if (!(advisor instanceof ToolCallbackProvider)) {
                continue;
            }
            for (ToolCallback tool : ((ToolCallbackProvider) advisor).getToolCallbacks()) {
                // The name is checked against the user tools and earlier advisor tools, so a user
                // tool wins over an advisor tool of the same name, and the first advisor wins
                // among advisors.
                if (!toolExists(tool.name(), advisorTools, existingTools)) {
                    advisorTools.add(tool);
                    logToolAdded(tool, advisor);
                }
            }
        }
        // Advisor 工具排在用户工具之前
        existingTools.addAll(0, advisorTools);
    }

    private boolean hasAdvisor(List<Advisor> advisors, Class<? extends Advisor> type) {
        return advisors.stream().anyMatch(type::isInstance);
    }

    private boolean toolExists(String toolName, List<ToolCallback> advisorTools, List<ToolCallback> userTools) {
        return advisorTools.stream().anyMatch(t -> t.name().equals(toolName))
            || userTools.stream().anyMatch(t -> t.name().equals(toolName));
    }

    private void logAdvisorAdded(Advisor added, Advisor source) {
        if (logger.isDebugEnabled()) {
            logger.debug("Auto-added advisor: {} (required by {})",
                added.getClass().getSimpleName(),
                source.getClass().getSimpleName());
        }
    }

    private void logToolAdded(ToolCallback tool, Advisor source) {
        if (logger.isDebugEnabled()) {
            logger.debug("Added tool '{}' from advisor '{}'",
                tool.name(), source.getClass().getSimpleName());
        }
    }

    /**
     * Two types have builders; any other type needs an accessible no-argument constructor, and any
     * reflective failure gives null.
     */
    private Advisor createDefaultAdvisor(Class<? extends Advisor> advisorType) {
        try {
            if (advisorType == DynamicToolRenderAdvisor.class) {
                return DynamicToolRenderAdvisor.builder().build();
            } else if (advisorType == ToolCallAdvisor.class) {
                return ToolCallAdvisor.builder().build();
            }
            return advisorType.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.warn("Failed to create default advisor instance for type: {}", advisorType.getName(), e);
            return null;
        }
    }

    /**
     * An explicit registry is kept; otherwise the shared one is fetched and passed through the
     * setter, so it meets the same non-null check.
     */
    private void createDefaultObservation() {
        if(this.observationRegistry != null) {
            return;
        }
        this.observationRegistry(ObservationFactory.getObservationRegistryConfig().getObservationRegistry());
    }
}
