/*
 * Builds and runs chat requests. The client holds defaults fixed at construction, and each
 * request() call returns a fresh spec that gathers per-request text, media, messages, tools,
 * advisors and selectors. Both call() and stream() turn the spec into a ChatClientRequest via
 * createRequest. They then merge default and request advisors into one chain that ends in a model
 * advisor, and run it through DefaultAroundAdvisorChain. The request context map carries tool
 * callbacks, advisors, conversation id, trace context and model to the advisors, and the trace
 * context read back from it is closed once the chain finishes or fails.
 */
package kd.ai.nova.chat;

import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.nova.chat.advisor.ChatModelCallAdvisor;
import kd.ai.nova.chat.advisor.ChatModelStreamAdvisor;
import kd.ai.nova.chat.advisor.DefaultAroundAdvisorChain;
import kd.ai.nova.chat.advisor.SkillAdvisor;
import kd.ai.nova.chat.advisor.ToolSelectionAdvisor;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.Content;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbackProvider;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.core.tool.selector.ToolSelector;
import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.util.MimeType;
import kd.ai.nova.util.MimeTypeUtils;
import kd.ai.nova.util.SingleBracePromptTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

public class DefaultChatClient implements ChatClient {
    private static final Logger logger = LoggerFactory.getLogger(DefaultChatClient.class);
    /**
     * Fixed label passed to NovaTraceContext.create as the component name for every request's
     * trace.
     */
    private final String CHAT_CLIENT = "ChatClient";
    private final ChatModel chatModel;
    private final StreamingChatModel streamingChatModel;
    /**
     * Advisors applied to every request; a request advisor with the same getName() replaces the
     * default one in the chain built by call() and stream().
     */
    private final List<Advisor> defaultAdvisors;
    private final String defaultSystemText;
    /**
     * Default tools, registered before request tools; a request tool with the same name replaces
     * one of these in createRequest.
     */
    private final List<ToolCallback> defaultTools;
    private final ObservationRegistry observationRegistry;
    private final String agentName;
    private final String conversationId;
    private final List<ToolSelector> defaultToolSelectors;

    public DefaultChatClient(ChatModel chatModel, StreamingChatModel streamingChatModel,
                             List<Advisor> defaultAdvisors, String defaultSystemText,
                             List<ToolCallback> defaultTools, ObservationRegistry observationRegistry,
                             String agentName, String conversationId,
                             List<ToolSelector> defaultToolSelectors) {
        this.chatModel = chatModel;
        this.streamingChatModel = streamingChatModel;
        // Null lists become empty so the per-request code can iterate without checks; advisors and
        // tools are kept as passed, while selectors are copied.
        this.defaultAdvisors = defaultAdvisors != null ? defaultAdvisors : new ArrayList<>();
        this.defaultSystemText = defaultSystemText;
        this.defaultTools = defaultTools != null ? defaultTools : new ArrayList<>();
        this.observationRegistry = observationRegistry;
        this.agentName = agentName;
        this.conversationId = conversationId;
        this.defaultToolSelectors = defaultToolSelectors != null ? new ArrayList<>(defaultToolSelectors) : new ArrayList<>();
    }

    @Override
    public ChatClientRequestSpec request(RequestOptions requestOptions) {
        return new DefaultChatClientRequestSpec(requestOptions);
    }

    /**
     * Mutable per-request state: each request() gives a new instance, and the fluent methods only
     * collect values until call() or stream() builds the request.
     */
    public class DefaultChatClientRequestSpec implements ChatClientRequestSpec {
        private final RequestOptions requestOptions;
        private String userText;
        private final Map<String, Object> userParams = new HashMap<>();
        private String systemText;
        private final Map<String, Object> systemParams = new HashMap<>();
        private final List<Advisor> advisors = new ArrayList<>();
        private final List<ToolCallback> tools = new ArrayList<>();
        /**
         * Names collected here are removed from the merged tool set in createRequest, not kept as
         * the only tools.
         */
        private final List<String> toolNames = new ArrayList<>();
        private final List<Media> media = new ArrayList<>();
        private final List<ChatMessage> messages = new ArrayList<>();
        /**
         * Per-request conversation id, starting as the client's one; when null or empty,
         * createRequest writes a random UUID back into this field.
         */
        private String conversationId = DefaultChatClient.this.conversationId;
        private final List<ToolSelector> toolSelectors = new ArrayList<>();

        public DefaultChatClientRequestSpec(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
        }

        @Override
        public ChatClientRequestSpec user(String text) {
            this.userText = text;
            return this;
        }

        @Override
        public ChatClientRequestSpec user(String text, Map<String, Object> params) {
            this.userText = text;
            // Parameters accumulate across calls, so a later call's keys overwrite earlier ones
            // while other keys stay; a null map makes putAll throw.
            this.userParams.putAll(params);
            return this;
        }

        @Override
        public ChatClientRequestSpec userMedia(MimeType mimeType, byte[] bytes) {
            // Bytes are stored as given with their type; they become a data URL only when the
            // request is built, and unsupported types fail there, not here.
            media.add(new Media(mimeType, bytes));
            return this;
        }

        @Override
        public ChatClientRequestSpec system(String text) {
            this.systemText = text;
            return this;
        }

        @Override
        public ChatClientRequestSpec advisors(Advisor... advisors) {
            this.advisors.addAll(Arrays.asList(advisors));
            return this;
        }

        @Override
        public ChatClientRequestSpec toolNames(String... toolNames) {
            this.toolNames.addAll(Arrays.asList(toolNames));
            return this;
        }

        @Override
        public ChatClientRequestSpec tools(ToolCallback... toolCallbacks) {
            if(toolCallbacks != null && toolCallbacks.length > 0) {
                this.tools.addAll(Arrays.asList(toolCallbacks));
            }
            return this;
        }

        @Override
        public ChatClientRequestSpec toolProviders(ToolCallbackProvider... toolCallbackProviders) {
            if(toolCallbackProviders != null && toolCallbackProviders.length > 0) {
                this.tools.addAll(Arrays.stream(toolCallbackProviders)
                        .map(ToolCallbackProvider::getToolCallbacks)
                        .flatMap(Arrays::stream)
                        .collect(Collectors.toList()));
            }
            return this;
        }

        @Override
        public ChatClientRequestSpec tools(Object... toolObjects) {
            if(toolObjects != null) {
                // ToolCallbacks.from converts the given objects into callbacks; unlike the other
                // tool methods, an empty array is still passed on to it.
                this.tools.addAll(Arrays.asList(ToolCallbacks.from(toolObjects)));
            }
            return this;
        }

        @Override
        public ChatClientRequestSpec messages(List<ChatMessage> messages) {
            if(messages != null && !messages.isEmpty()) {
                this.messages.addAll(messages);
            }
            return this;
        }

        @Override
        public ChatClientRequestSpec conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        @Override
        public ChatClient.ChatClientRequestSpec toolSelector(ToolSelector selector) {
            if (selector != null) {
                this.toolSelectors.add(selector);
            }
            return this;
        }

        @Override
        public ChatClientRequestSpec toolSelectors(List<ToolSelector> selectors) {
            if (selectors != null) {
                this.toolSelectors.addAll(selectors);
            }
            return this;
        }


        @Override
        public ChatResponse call() {
            ChatClientRequest request = createRequest();
            // Chain order: defaults whose name matches a request advisor are dropped, then request
            // advisors are appended. For defaults [A, B] and request [B2] named like B, the chain
            // starts [A, B2].
            List<Advisor> chainAdvisors = new ArrayList<>(defaultAdvisors);
            chainAdvisors.removeIf(advisor ->
                    advisors.stream().anyMatch(a -> a.getName().equals(advisor.getName())));
            chainAdvisors.addAll(advisors);
            // Auto-add ToolSelectionAdvisor if user configured selectors
            if ((!defaultToolSelectors.isEmpty() || !toolSelectors.isEmpty())
                    && chainAdvisors.stream().noneMatch(a -> a.getName().equals(ToolSelectionAdvisor.class.getSimpleName()))) {
                // Default selectors are registered before request selectors; a
                // ToolSelectionAdvisor the caller already added is detected by its simple class name
                // (its getName()) and left alone.
                chainAdvisors.add(ToolSelectionAdvisor.builder()
                        .toolSelectors(defaultToolSelectors)
                        .toolSelectors(toolSelectors)
                        .build());
            }
            // Added last so the model call runs innermost, after every other advisor has handled
            // the request.
            chainAdvisors.add(new ChatModelCallAdvisor(chatModel));
            // Read back from the context createRequest filled, so the same trace object is closed
            // here whichever way the chain ends.
            NovaTraceContext chainCtx = (NovaTraceContext) request.context().get("_trace_chain_context");
            try {
                ChatResponse chatResponse = DefaultAroundAdvisorChain.builder(observationRegistry)
                        .pushAll(chainAdvisors)
                        .build()
                        .nextCall(request)
                        .chatResponse();
                if (chainCtx != null) {
                    chainCtx.completeChain(StatusCode.OK);
                }
                return chatResponse;
            } catch (Exception e) {
                if (chainCtx != null) {
                    chainCtx.completeChain(StatusCode.ERROR);
                }
                throw e;
            }
        }

        @Override
        public Flux<ChatResponse> stream() {
            ChatClientRequest request = createRequest();
            List<Advisor> chainAdvisors = new ArrayList<>(defaultAdvisors);
            chainAdvisors.removeIf(advisor ->
                    advisors.stream().anyMatch(a -> a.getName().equals(advisor.getName())));
            chainAdvisors.addAll(advisors);
            // Auto-add ToolSelectionAdvisor if user configured selectors
            if ((!defaultToolSelectors.isEmpty() || !toolSelectors.isEmpty())
                    && chainAdvisors.stream().noneMatch(a -> a.getName().equals(ToolSelectionAdvisor.class.getSimpleName()))) {
                chainAdvisors.add(ToolSelectionAdvisor.builder()
                        .toolSelectors(defaultToolSelectors)
                        .toolSelectors(toolSelectors)
                        .build());
            }
            // Use Stream Advisor for stream calls
            chainAdvisors.add(new ChatModelStreamAdvisor(streamingChatModel));
            NovaTraceContext chainCtx = (NovaTraceContext) request.context().get("_trace_chain_context");
            // Nothing runs until the Flux is subscribed. doFinally then reports the outcome once
            // through requestComplete; only an error signal gives ERROR, so completion and
            // cancellation both count as OK.
            return DefaultAroundAdvisorChain.builder(observationRegistry)
                    .pushAll(chainAdvisors)
                    .build()
                    .nextStream(request)
                    .map(ChatClientResponse::chatResponse)
                    .doFinally(signal -> {
                        if (chainCtx != null) {
                            StatusCode status = signal == SignalType.ON_ERROR ?
                                    StatusCode.ERROR : StatusCode.OK;
                            chainCtx.requestComplete(status);
                        }
                    });
        }

        private ChatClientRequest createRequest() {
            // This is the spec's own list, not a copy, so the system, media and user messages
            // added below stay in it after the request is built.
            List<ChatMessage> messages = this.messages;
            ChatRequestParameters requestParameters = RequestOptionsConverter.toRequestParameters(requestOptions);
            // The resolved id is stored back in the spec field, so every context key and the trace
            // below use the same value.
            conversationId = conversationId == null || conversationId.isEmpty() ?
                    UUID.randomUUID().toString() : conversationId;
            // A request system prompt wins over the default one and is rendered with the spec's
            // system params. It is inserted at index 0, ahead of any supplied history.
            String sys = systemText != null ? systemText : defaultSystemText;
            if(sys != null) {
                messages.add(0, new SystemMessage(render(sys, systemParams)));
            }
            // Each media item becomes its own user message, placed after the history and before
            // the text. For history [u1, a1], system S, one image and user text Q the list ends as
            // [S, u1, a1, image, Q].
            if(!media.isEmpty()) {
                media.forEach(m -> {
                    messages.add(new UserMessage(mapToMediaContent(m)));
                });
            }
            if(userText != null) {
                messages.add(new UserMessage(render(userText, userParams)));
            }
            // Keyed by tool name in insertion order: a later put with the same name replaces the
            // callback but keeps its first position, so a request tool named like default tool T
            // takes T's slot.
            Map<String, ToolCallback> toolCallbackMap = new LinkedHashMap<String, ToolCallback>();
            Consumer<ToolCallback> consumer = toolCallback -> {
                toolCallbackMap.put(toolCallback.name(), toolCallback);
            };
            defaultTools.forEach(consumer);
            tools.forEach(consumer);
            // Listed names are removed after both sources are merged, so they drop tools from
            // defaults and request alike; unknown names are ignored.
            if(toolNames != null && toolNames.size() > 0) {
                toolNames.forEach(toolCallbackMap::remove);
            }
            // Tool specifications go to the model, while the callbacks themselves travel in the
            // context under tool_callbacks for advisors that execute them.
            List<ToolCallback> allToolCallbacks = filterToolCallbacks(toolCallbackMap);
            List<ToolSpecification> allToolSpecifications = allToolCallbacks.stream()
                    .map(ToolCallback::getToolSpecification)
                    .collect(Collectors.toList());
            ChatRequest chatRequest = ChatRequest.builder().messages(messages)
                    .parameters(requestParameters).toolSpecifications(allToolSpecifications).build();
            Map<String, Object> context = new HashMap<>();
            context.put("tool_callbacks", allToolCallbacks);
            // Unlike the chain built in call() and stream(), this list is defaults plus request
            // advisors without removing same-named defaults.
            List<Advisor> allAdvisors = new ArrayList<>(defaultAdvisors);
            allAdvisors.addAll(advisors);
            context.put("advisors", allAdvisors);
            context.put("chat_memory_conversation_id", conversationId);
            // The dynamic tool holder is added only when some advisor is a SkillAdvisor.
            boolean matchSkill = allAdvisors.stream().anyMatch(advisor -> advisor instanceof SkillAdvisor);
            if(matchSkill) {
                context.put("dynamic_tool_callbacks_holder", new ChatClientRequest.DynamicToolCallbacks());
            }
            if(observationRegistry != null) {
                context.put("_observation_registry", observationRegistry);
            }
            // Ties the chat trace to the current request context from the trace storage, reusing
            // its internal request id and context.
            ObservationDataRequest logRequest = ObservationFactory.getTraceStorage().getRequestContext();
            NovaTraceContext chainCtx = NovaTraceContext.create(
                    logRequest.getInternalRequestId(),
                    conversationId,
                    agentName,
                    CHAT_CLIENT,
                    logRequest.getContext()
            );
            // An empty query is recorded when only messages or media were supplied.
            chainCtx.setQuery(userText != null ? userText : "");
            context.put("_trace_chain_context", chainCtx);
            context.put("_agent_name", agentName);
            context.put("chat_memory_conversation_id", conversationId);
            context.put("_requestId", logRequest.getInternalRequestId());
            context.put("chat_model", chatModel);
            return new ChatClientRequest(chatRequest, context);
        }

        /**
         * Returns every merged callback in map order as a new list; the map itself is not changed.
         */
        private List<ToolCallback> filterToolCallbacks(Map<String, ToolCallback> toolCallbackMap) {

            return new ArrayList<>(toolCallbackMap.values());
        }

        private String render(String template, Map<String, Object> params) {
            // With no params the template is returned as is, so braces in it are left untouched;
            // otherwise single-brace placeholders are filled from params.
            if(params == null || params.isEmpty()) {
                return template;
            } else {
                return SingleBracePromptTemplate.create(template).render(params);
            }
        }
    }

    /**
     * Chooses content by MIME type: audio/mp3 and audio/wav are rejected with
     * IllegalArgumentException, application/pdf becomes PDF content, and every other type,
     * including non-image ones, becomes image content.
     */
    private Content mapToMediaContent(Media media) {
        MimeType mimeType = media.getMimeType();
        if(MimeTypeUtils.parseMimeType("audio/mp3").equals(mimeType)) {
            throw new IllegalArgumentException("Unsupported media data mimeType: " + mimeType);
        }
        if(MimeTypeUtils.parseMimeType("audio/wav").equals(mimeType)) {
            throw new IllegalArgumentException("Unsupported media data mimeType: " + mimeType);
        }
        if(MimeTypeUtils.parseMimeType("application/pdf").equals(mimeType)) {
            return PdfFileContent.from(fromMediaData(media.getMimeType(), media.getData()));
        }
        return ImageContent.from(fromMediaData(media.getMimeType(), media.getData()));
    }

    private String fromMediaData(MimeType mimeType, Object mediaContentData) {
        // Byte data becomes a base64 data URL, e.g. image/png bytes give data:image/png;base64,...
        // String data is only trimmed and passed on; any other type is rejected.
        if (mediaContentData instanceof byte[]) {
            byte[] bytes = (byte[]) mediaContentData;
            return String.format("data:%s;base64,%s", mimeType.toString(), Base64.getEncoder().encodeToString(bytes));
        } else if (mediaContentData instanceof String) {
            String text = (String) mediaContentData;
            return text.trim();
        } else {
            throw new IllegalArgumentException("Unsupported media data type: " + mediaContentData.getClass().getSimpleName());
        }
    }


    /**
     * Holds one media item until the request is built; data is an Object so fromMediaData can
     * accept bytes or a string, while userMedia only ever stores bytes.
     */
    static class Media {
        private String id;
        private MimeType mimeType;
        private Object data;
        private String name;

        public Media(MimeType mimeType, Object data) {
            this.mimeType = mimeType;
            this.data = data;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public MimeType getMimeType() {
            return mimeType;
        }

        public void setMimeType(MimeType mimeType) {
            this.mimeType = mimeType;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
