package kd.ai.nova.http.client.sse;

import java.io.InputStream;

import kd.ai.nova.util.Experimental;

/**
 * Server-Sent Event parser interface
 */
@Experimental
public interface ServerSentEventParser {

    /**
     * Parse input stream and notify listener
     *
     * @param inputStream SSE input stream
     * @param listener   event listener
     */
    void parse(InputStream inputStream, ServerSentEventListener listener);
}
