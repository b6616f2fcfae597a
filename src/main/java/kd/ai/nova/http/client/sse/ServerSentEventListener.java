/*
 * Callback contract for a server-sent event stream: events and errors must be handled, while
 * onOpen and onClose default to doing nothing.
 */
package kd.ai.nova.http.client.sse;

import kd.ai.nova.http.client.SuccessfulHttpResponse;
import kd.ai.nova.util.Experimental;

/**
 * Server-Sent Event listener interface
 */
@Experimental
public interface ServerSentEventListener {

    default void onOpen(SuccessfulHttpResponse response) {}

    void onEvent(ServerSentEvent event);

    void onError(Throwable error);

    default void onClose() {}
}
