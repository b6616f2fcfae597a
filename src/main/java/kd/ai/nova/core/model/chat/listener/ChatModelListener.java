package kd.ai.nova.core.model.chat.listener;

import kd.ai.nova.util.Experimental;

/**
 * A listener for {@code ChatModel} events such as request, response or error.
 *
 */
@Experimental
public interface ChatModelListener {

    /**
     * This method is called when a request is about to be sent to the LLM provider.
     * An implementation of this method should be fast and non-blocking. Any heavy computations
     * should be performed asynchronously.
     *
     * @param requestContext request context
     */
    @Experimental
    default void onRequest(ChatModelRequestContext requestContext) {
    }

    /**
     * This method is called when a response has been received from LLM provider.
     * An implementation of this method should be fast and non-blocking. Any heavy computations
     * should be performed asynchronously.
     *
     * @param responseContext response context
     */
    @Experimental
    default void onResponse(ChatModelResponseContext responseContext) {
    }

    /**
     * This method is called when an error occurs while interacting with LLM provider.
     * An implementation of this method should be fast and non-blocking. Any heavy computations
     * should be performed asynchronously.
     *
     * @param errorContext error context
     */
    @Experimental
    default void onError(ChatModelErrorContext errorContext) {
    }
}
