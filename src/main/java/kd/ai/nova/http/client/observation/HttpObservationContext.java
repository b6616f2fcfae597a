package kd.ai.nova.http.client.observation;

import io.micrometer.observation.Observation;

import java.net.URI;

import kd.ai.nova.http.client.HttpMethod;

/**
 * Observation context of one HTTP request: method, URL and request body size up front; status
 * code and response body size once the response is in.
 */
public class HttpObservationContext extends Observation.Context {

    private final HttpMethod httpMethod;
    private final String url;
    private final long requestBodySize;
    private int statusCode;
    private long responseBodySize;

    public HttpObservationContext(HttpMethod httpMethod, String url, long requestBodySize) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.requestBodySize = requestBodySize;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The host of the URL, with the port when the URL names one.
     */
    public String getServerAddress() {
        try {
            URI uri = URI.create(url);
            return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public long getRequestBodySize() {
        return requestBodySize;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getResponseBodySize() {
        return responseBodySize;
    }

    public void setResponseBodySize(long responseBodySize) {
        this.responseBodySize = responseBodySize;
    }
}
