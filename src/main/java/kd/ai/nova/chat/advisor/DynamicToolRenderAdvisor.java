/*
 * Before each request, adds the tool specifications of callbacks stored in the request context to
 * the outgoing ChatRequest; the response passes through untouched. before() reads a
 * DynamicToolCallbacks holder from the context and converts each callback to its
 * ToolSpecification. It appends those whose names are not yet present, then builds a new
 * ChatRequest and ChatClientRequest around the merged list. The original request objects are left
 * as they were. When there is no holder or no callbacks, the same request is returned.
 */
package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.AdvisorChain;
import kd.ai.nova.chat.advisor.api.BaseAdvisor;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.util.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

/**
 * 动态工具渲染顾问，在每次请求前将上下文中的动态工具回调转换为 ToolSpecification 列表，
 * 并添加到 ChatRequest 的参数中。
 */
public class DynamicToolRenderAdvisor implements BaseAdvisor {

    private static final Logger logger = LoggerFactory.getLogger(DynamicToolRenderAdvisor.class);

    private final int order;
    private final Scheduler scheduler;

    public DynamicToolRenderAdvisor() {
        // Integer.MIN_VALUE + 1050 matches the Builder's default order.
        this(Integer.MIN_VALUE + 1050); // 默认优先级较高
    }

    public DynamicToolRenderAdvisor(int order) {
        this.order = order;
        // The scheduler is always BaseAdvisor's default; neither constructor accepts another.
        this.scheduler = BaseAdvisor.getDefaultScheduler();
    }

    @Override
    public ChatClientRequest before(ChatClientRequest chatClientRequest, AdvisorChain advisorChain) {
        Assert.notNull(chatClientRequest, "chatClientRequest cannot be null");

        // 从上下文中获取动态工具持有者
        ChatClientRequest.DynamicToolCallbacks holder = (ChatClientRequest.DynamicToolCallbacks)
                chatClientRequest.context().get("dynamic_tool_callbacks_holder");
        // The holder is read from the context key dynamic_tool_callbacks_holder, and a value of
        // any other type there makes the cast throw ClassCastException.
        if (holder == null) {
            // 没有动态工具，直接继续
            return chatClientRequest;
        }

        List<ToolCallback> dynamicCallbacks = holder.getCallbacks();
        // A null callback list and an empty one are treated alike: the request goes on unchanged.
        if (dynamicCallbacks == null || dynamicCallbacks.isEmpty()) {
            return chatClientRequest;
        }

        // 将动态 ToolCallback 转换为 ToolSpecification，仅渲染到请求
        ChatRequest chatRequest = chatClientRequest.chatRequest();
        List<ToolSpecification> existingSpecs = chatRequest.toolSpecifications();
        // The merge works on a new list, so the original request's list is never modified; a null
        // list starts the merge empty.
        List<ToolSpecification> allSpecs = existingSpecs != null ? new ArrayList<>(existingSpecs) : new ArrayList<>();

        // 转换动态回调为 ToolSpecification
        List<ToolSpecification> dynamicSpecs = dynamicCallbacks.stream()
                .map(callback -> callback.getToolSpecification())
                .collect(Collectors.toList());

        // 合并到现有规范中（避免重复添加同名工具）
        for (ToolSpecification spec : dynamicSpecs) {
            // Names are compared exactly against the growing list, so existing tools win over
            // dynamic ones and the first of two same-named dynamic tools wins. For example,
            // existing [search] plus dynamic [search, weather] gives [search, weather]. Each check
            // scans the whole list, so the cost grows with existing times dynamic tool count.
            boolean exists = allSpecs.stream().anyMatch(s -> s.name().equals(spec.name()));
            if (!exists) {
                allSpecs.add(spec);
                if (logger.isDebugEnabled()) {
                    logger.debug("DynamicToolRenderAdvisor: added tool specification '{}'", spec.name());
                }
            }
        }

        // 构建新的 ChatRequestParameters（包含更新后的工具规范）
        ChatRequestParameters newParameters = DefaultChatRequestParameters.builder()
                .overrideWith(chatRequest.parameters())
                .toolSpecifications(allSpecs)
                .build();

        // 构建新的 ChatRequest
        ChatRequest newChatRequest = ChatRequest.builder()
                .messages(chatRequest.messages())
                .parameters(newParameters)
                .build();

        // The dynamic count is taken before duplicates are dropped, so the example above logs 2
        // dynamic and 2 total.
        if (logger.isInfoEnabled()) {
            logger.info("DynamicToolRenderAdvisor: rendered {} dynamic tool(s), total {} tool(s)",
                    dynamicSpecs.size(), allSpecs.size());
        }

        // Only the chat request is swapped. The new ChatRequest keeps the old messages, and its
        // parameters are copied through overrideWith with the tool list replaced.
        return chatClientRequest.mutate().chatRequest(newChatRequest).build();
    }

    @Override
    public ChatClientResponse after(ChatClientResponse chatClientResponse, AdvisorChain advisorChain) {
        // 响应后无需处理
        return chatClientResponse;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Builder for {@link DynamicToolRenderAdvisor}.
     */
    public static class Builder {
        /**
         * This is the same default as the no-argument constructor. build() passes it to the int
         * constructor, so the scheduler is the default one on either path.
         */
        private int order = Integer.MIN_VALUE + 1050;

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public DynamicToolRenderAdvisor build() {
            return new DynamicToolRenderAdvisor(order);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
