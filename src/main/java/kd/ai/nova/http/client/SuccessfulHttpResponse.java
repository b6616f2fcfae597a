/*
 * Immutable holder filled from its builder. A missing headers map is replaced with an empty one,
 * so headers() never returns null. The body may be null, as it is for a streamed response.
 */
package kd.ai.nova.http.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A 2xx HTTP response: status, headers and, unless streamed, the body.
 */
public class SuccessfulHttpResponse {

    private final int statusCode;
    /**
     * Kept by reference from the builder and not copied, so changes made to that map through its
     * own reference show here.
     */
    private final Map<String, List<String>> headers;
    private final String body;

    private SuccessfulHttpResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        // The substitute map is Collections.emptyMap(), which is immutable.
        this.headers = builder.headers == null ? Collections.emptyMap() : builder.headers;
        this.body = builder.body;
    }

    public int statusCode() {
        return statusCode;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Stays 0 if statusCode is never called.
         */
        private int statusCode;
        private Map<String, List<String>> headers;
        private String body;

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder headers(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public SuccessfulHttpResponse build() {
            return new SuccessfulHttpResponse(this);
        }
    }
}
