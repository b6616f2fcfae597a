/*
 * Narrows the tools offered to the model before each chat call. before() gathers the static
 * callbacks plus the dynamic ones from the context holder, sets aside callbacks flagged as
 * built-in, and runs the rest through the configured selectors in ascending getOrder, each
 * selector seeing the previous one's output. A selector that throws or returns null empties the
 * list, and an empty list ends the chain. The kept tools are written into both the request's tool
 * specifications and the context's tool_callbacks entry; after() changes nothing. Selector
 * instances are shared across requests, so an LlmToolSelector keeps the selection model it is
 * first given.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.core.tool.selector.LlmToolSelector;
import kd.ai.nova.core.tool.selector.ToolSelectContext;
import kd.ai.nova.core.tool.selector.ToolSelector;
import kd.ai.nova.util.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

/**
 * 工具选择 Advisor
 * 
 * <p>
 * 在 ChatModel 调用之前过滤可用工具列表，将筛选后的工具传递给 LLM。
 * 
 * <p>
 * 工作原理：
 * <ul>
 *   <li>在 before() 中使用 ToolSelector 链过滤 tools</li>
 *   <li>修改 ChatRequest.parameters.toolSpecifications</li>
 *   <li>Built-in Tools 不参与筛选</li>
 * </ul>
 */
public class ToolSelectionAdvisor implements BaseAdvisor {

    private static final Logger log = LoggerFactory.getLogger(ToolSelectionAdvisor.class);

    /**
     * Copied from the builder, so selectors added to the builder after build() do not reach this
     * advisor.
     */
    private final List<ToolSelector> toolSelectors;
    private final int order;
    private final Scheduler scheduler;

    private ToolSelectionAdvisor(Builder builder) {
        this.toolSelectors = builder.toolSelectors != null ? 
                new ArrayList<>(builder.toolSelectors) : new ArrayList<>();
        // An unset order defaults to 100 above Advisor.DEFAULT_CHAT_MEMORY_PRECEDENCE_ORDER
        // (MIN_VALUE + 1000).
        this.order = builder.order != null ? builder.order : Integer.MIN_VALUE + 1100;
        this.scheduler = builder.scheduler != null ? builder.scheduler : BaseAdvisor.getDefaultScheduler();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 在 ChatModel 调用之前：过滤 tools
     */
    @Override
    public ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain) {
        Assert.notNull(chatClientRequest, "chatClientRequest cannot be null");

        List<ChatMessage> messages = chatClientRequest.chatRequest().messages();
        // With no messages the request is returned as is, and no selector runs.
        if (messages.isEmpty()) {
            return chatClientRequest;
        }

        List<ToolSelector> effectiveSelectors = new ArrayList<>(this.toolSelectors);

        // 从 request 和 context 中获取 tools（支持动态注册的工具）
        List<ToolCallback> allCallbacks = getAllToolCallbacks(chatClientRequest);
        // With no tools or no selectors the same request object comes back, with its context
        // untouched.
        if (allCallbacks.isEmpty() || effectiveSelectors.isEmpty()) {
            return chatClientRequest;
        }

        // 分离 built-in tools 和普通 tools
        List<ToolCallback> builtInTools = new ArrayList<>();
        List<ToolCallback> regularTools = new ArrayList<>();

        for (ToolCallback callback : allCallbacks) {
            // Built-in callbacks bypass every selector and are always re-added, even when a
            // selector fails closed.
            if (isBuiltInTool(callback)) {
                builtInTools.add(callback);
            } else {
                regularTools.add(callback);
            }
        }

        // 提取用户查询
        String userQuery = findLastUserMessage(messages);

        // 创建 ToolSelectContext
        ToolSelectContext.Builder contextBuilder = ToolSelectContext.builder()
                .userQuery(userQuery);

        // This context value and the conversation id below must be Strings, or the cast throws
        // ClassCastException; when absent they are simply left off the context.
        String agentName = (String) chatClientRequest.context().get("_agent_name");
        if (agentName != null) {
            contextBuilder.agentName(agentName);
        }

        String cid = (String) chatClientRequest.context().get("chat_memory_conversation_id");
        if (cid != null) {
            contextBuilder.conversationId(cid);
        }

        // The user query may be null when no UserMessage exists, and selectors receive that null.
        ToolSelectContext context = contextBuilder.build();

        // 按 order 排序 selector
        List<ToolSelector> sortedSelectors = effectiveSelectors.stream()
                .sorted(Comparator.comparingInt(ToolSelector::getOrder))
                .collect(Collectors.toList());

        // 注入 ChatModel 到 LlmToolSelector（如果有）
        Object chatModelObj = chatClientRequest.context().get("chat_model");
        // Only selectors without a model get one, so the first request carrying a chat_model fixes
        // the model for later requests that share this advisor.
        if (chatModelObj instanceof ChatModel) {
            ChatModel chatModel = (ChatModel) chatModelObj;
            for (ToolSelector selector : sortedSelectors) {
                if (selector instanceof LlmToolSelector) {
                    LlmToolSelector llmSelector = (LlmToolSelector) selector;
                    if (llmSelector.getSelectionModel() == null) {
                        llmSelector.setSelectionModel(chatModel);
                    }
                }
            }
        }

        // 依次应用 selector
        List<ToolCallback> filteredRegular = regularTools;
        // Selectors act as a pipeline: with tools [a,b,c], a first selector keeping [a,b] and a
        // second keeping [b] leave [b]. Ties in getOrder keep insertion order, because the stream
        // sort is stable.
        for (ToolSelector selector : sortedSelectors) {
            filteredRegular = applySelectorFailClosed(filteredRegular, context, selector);
            // Once the list is empty, later selectors are not called at all.
            if (filteredRegular.isEmpty()) {
                log.debug("Tool selector returned empty list, stopping chain");
                break;
            }
        }

        // 合并 built-in tools + 筛选后的 regular tools
        List<ToolCallback> filteredCallbacks = new ArrayList<>(builtInTools);
        // Built-ins come first, then the surviving regular tools in the order the last selector
        // returned them.
        filteredCallbacks.addAll(filteredRegular);

        // The first count is the number of tools kept, built-ins included, not the number removed.
        log.info("ToolSelectionAdvisor filtered {} tools from {} available",
                filteredCallbacks.size(), allCallbacks.size());

        // 更新 ChatRequest 的 toolSpecifications
        return updateRequestWithFilteredTools(chatClientRequest, filteredCallbacks);
    }

    /**
     * Nothing needs undoing after the call, so the response passes through unchanged.
     */
    @Override
    public ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain) {
        return chatClientResponse;
    }

    /**
     * 从 ChatClientRequest 中获取所有工具回调
     */
    private List<ToolCallback> getAllToolCallbacks(ChatClientRequest request) {
        List<ToolCallback> allCallbacks = new ArrayList<>();

        // 1. 静态工具回调
        List<ToolCallback> staticCallbacks = request.toolCallbacks();
        // A null static list counts as no static tools.
        if (staticCallbacks != null) {
            allCallbacks.addAll(staticCallbacks);
        }

        // 2. 从动态工具回调持有者中获取
        ChatClientRequest.DynamicToolCallbacks holder = 
                (ChatClientRequest.DynamicToolCallbacks) 
                        request.context().get("dynamic_tool_callbacks_holder");
        // A dynamic callback is dropped when a static one already has its name. Names are checked
        // only against the static list, so two dynamic callbacks with the same name are both kept.
        if (holder != null) {
            List<ToolCallback> dynamicCallbacks = holder.getCallbacks();
            // 去重
            Set<String> existingNames = allCallbacks.stream()
                    .map(ToolCallback::name)
                    .collect(Collectors.toSet());
            for (ToolCallback callback : dynamicCallbacks) {
                if (!existingNames.contains(callback.name())) {
                    allCallbacks.add(callback);
                }
            }
        }

        return allCallbacks;
    }

    /**
     * 查找最后一条用户消息
     */
    private String findLastUserMessage(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        // Scans from the end, so the most recent user turn wins; for [user "a", assistant, user
        // "b"] it returns "b".
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage msg = messages.get(i);
            if (msg instanceof UserMessage) {
                return msg.text();
            }
        }

        return null;
    }

    /**
     * Fail-closed 语义应用 selector
     * 
     * <p>如果 selector 抛出异常或返回 null，返回空列表（不执行任何工具）。
     * 
     * @param currentTools 当前工具列表
     * @param context 工具选择上下文
     * @param selector 工具选择器
     * @return 筛选后的工具列表
     */
    private List<ToolCallback> applySelectorFailClosed(
            List<ToolCallback> currentTools, 
            ToolSelectContext context, 
            ToolSelector selector) {
        List<ToolCallback> result;
        try {
            // Selectors receive the list built by the previous step and may return any list, which
            // is checked below.
            result = selector.select(currentTools, context);
        } catch (Exception e) {
            // Fail-closed：selector 抛异常，返回空列表（不执行任何工具）
            log.error("ToolSelector threw exception, fail-closed: returning empty list", e);
            return Collections.emptyList();
        }

        // Selector 返回 null 视为空列表
        if (result == null) {
            return Collections.emptyList();
        }

        // 硬类型校验：selector 必须只能从输入列表中筛选
        Set<String> originalNames = currentTools.stream()
                .map(ToolCallback::name)
                .collect(Collectors.toSet());
        // Only names from the input survive: input [a,b,c] with result [b,x] gives [b]. Duplicates
        // in the result are not merged, so [b,b] gives [b,b].
        return result.stream()
                .filter(t -> originalNames.contains(t.name()))
                .collect(Collectors.toList());
    }

    /**
     * 判断是否为 built-in tool
     */
    private boolean isBuiltInTool(ToolCallback callback) {
        // Callbacks without metadata count as regular tools and go through the selectors.
        return callback.getToolMetadata() != null 
                && callback.getToolMetadata().builtIn();
    }

    /**
     * 更新 ChatRequest 的 toolSpecifications
     */
    private ChatClientRequest updateRequestWithFilteredTools(
            ChatClientRequest originalRequest, 
            List<ToolCallback> filteredCallbacks) {

        // 提取筛选后的 tool specifications
        List<ToolSpecification> filteredSpecs = filteredCallbacks.stream()
                .map(ToolCallback::getToolSpecification)
                .collect(Collectors.toList());

        // 获取现有的 parameters
        ChatRequestParameters originalParams = originalRequest.chatRequest().parameters();

        // 构建新的 parameters（覆盖 toolSpecifications）
        ChatRequestParameters newParameters = DefaultChatRequestParameters.builder()
                .overrideWith(originalParams)
                .toolSpecifications(filteredSpecs)
                .build();

        // 构建新的 ChatRequest
        ChatRequest newChatRequest = ChatRequest.builder()
                .messages(originalRequest.chatRequest().messages())
                .parameters(newParameters)
                .build();

        // 更新 context 中的 tool_callbacks. The dynamic holder stays whole: ToolCallAdvisor runs selected dynamic tools from it.
        Map<String, Object> newContext = new HashMap<>(originalRequest.context());
        // The context's tool_callbacks entry is replaced with exactly the list whose
        // specifications were sent, built-ins included.
        newContext.put("tool_callbacks", filteredCallbacks);

        // 返回新的 ChatClientRequest
        return new ChatClientRequest(newChatRequest, newContext);
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    public static class Builder {

        /**
         * Collects selectors across calls; both adder methods skip a null argument.
         */
        private final List<ToolSelector> toolSelectors = new ArrayList<>();
        /**
         * Boxed so that an order never set stays null and the constructor can apply its default.
         */
        private Integer order;
        private Scheduler scheduler;

        /**
         * 添加单个 ToolSelector
         */
        public Builder toolSelector(ToolSelector selector) {
            if (selector != null) {
                this.toolSelectors.add(selector);
            }
            return this;
        }

        /**
         * 添加多个 ToolSelector
         */
        public Builder toolSelectors(List<ToolSelector> selectors) {
            if (selectors != null) {
                this.toolSelectors.addAll(selectors);
            }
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

        public ToolSelectionAdvisor build() {
            return new ToolSelectionAdvisor(this);
        }
    }
}
