/*
 * Sends the request's ChatRequest to the wrapped ChatModel inside a Micrometer observation, as the
 * last step of call advising. adviseCall looks up an ObservationRegistry in the request context.
 * It then runs the model call under the CHAT_MODEL_OPERATION observation, using a context that
 * also receives the response. Finally it rebuilds the response to carry the conversation id and
 * returns it with the request's context. It never calls callAdvisorChain, so the chain ends here.
 */
package kd.ai.nova.chat.advisor;

import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.CallAdvisor;
import kd.ai.nova.chat.advisor.api.CallAdvisorChain;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationContext;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationConvention;
import kd.ai.nova.core.model.chat.observation.ChatModelObservationDocumentation;
import kd.ai.nova.core.model.chat.observation.DefaultChatModelObservationConvention;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.RequestMetadata;
import kd.ai.nova.util.Assert;

/**
 * Chat model call advisor. This class is responsible to call the chat model with the
 * chat request from the advisor context.
 */
public final class ChatModelCallAdvisor implements CallAdvisor {

    /**
     * Chat model observation convention.
     */
    private static final ChatModelObservationConvention DEFAULT_OBSERVATION_CONVENTION =
            new DefaultChatModelObservationConvention();

    /**
     * Chat model.
     */
    private final ChatModel chatModel;


    /**
     * Create a new {@link ChatModelCallAdvisor} instance.
     * @param chatModel the chat model to call
     */
    public ChatModelCallAdvisor(ChatModel chatModel) {
        Assert.notNull(chatModel, "chatModel cannot be null");
        this.chatModel = chatModel;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest chatClientRequest, CallAdvisorChain callAdvisorChain) {
        Assert.notNull(chatClientRequest, "the chatClientRequest cannot be null");
        ObservationRegistry observationRegistry = getObservationRegistry(chatClientRequest);
        // The context is built with the request and provider name before the call, and the
        // response is added inside the observed block. Both therefore end up on the same context
        // the observation was started with.
        ChatModelObservationContext observationContext = ChatModelObservationContext.builder()
                .chatRequest(chatClientRequest.chatRequest())
                .provider(chatModel.provider().name())
                .build();

        // A null custom convention makes the observation use DEFAULT_OBSERVATION_CONVENTION. With
        // the NOOP registry the model call still runs, but nothing is recorded. An exception from
        // the model is recorded on the observation and rethrown.
        ChatResponse chatResponse = ChatModelObservationDocumentation.CHAT_MODEL_OPERATION
                .observation(null, DEFAULT_OBSERVATION_CONVENTION, () -> observationContext, observationRegistry)
                .observe(() -> {
                    ChatResponse response = chatModel.chat(chatClientRequest.chatRequest());
                    
                    // 将响应记录到 observationContext
                    observationContext.setChatResponse(response);

                    return response;
                });

        // Copies the model response and adds request metadata holding the request's conversation
        // id.
        ChatResponse chatResponseWithMetadata = ChatResponse.builder()
                .from(chatResponse)
                .requestMetadata(RequestMetadata.builder()
                        .conversationId(chatClientRequest.conversationId())
                        .build())
                .build();

        // The request context is handed on unchanged, so advisors earlier in the chain see the
        // same entries on the way back.
        return ChatClientResponse.builder()
                .chatResponse(chatResponseWithMetadata)
                .context(chatClientRequest.context())
                .build();
    }

    /**
     * If the value under _observation_registry is missing or is not an ObservationRegistry, the
     * method falls back to ObservationRegistry.NOOP instead of failing.
     */
    private ObservationRegistry getObservationRegistry(ChatClientRequest request) {
        Object registry = request.context().get("_observation_registry");
        return registry instanceof ObservationRegistry ?
                (ObservationRegistry) registry : ObservationRegistry.NOOP;
    }

    @Override
    public String getName() {
        return "call";
    }

    @Override
    public int getOrder() {
        // Integer.MAX_VALUE is the largest possible int, so no advisor can have a higher order
        // value than this one.
        return Integer.MAX_VALUE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link ChatModelCallAdvisor}.
     */
    public static final class Builder {

        /**
         * Chat model.
         */
        private ChatModel chatModel;

        private Builder() {
        }

        /**
         * Set chat model.
         *
         * @param chatModel the chat model
         * @return the builder
         */
        public Builder chatModel(ChatModel chatModel) {
            this.chatModel = chatModel;
            return this;
        }

        /**
         * build chat model call advisor.
         *
         * @return chat model call advisor
         */
        public ChatModelCallAdvisor build() {
            // Delegates to the constructor, so a Builder whose chatModel() was never called fails
            // there with the null check.
            return new ChatModelCallAdvisor(chatModel);
        }
    }

}
