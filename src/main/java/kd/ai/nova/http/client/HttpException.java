package kd.ai.nova.http.client;

import kd.ai.nova.exceptions.NovaException;

/**
 * A non-2xx HTTP answer: its status code and the body the endpoint sent with it.
 */
public class HttpException extends NovaException {

    private final int statusCode;
    private final String body;

    public HttpException(int statusCode, String body, String request) {
        super("HTTP " + statusCode + " from " + request + ": " + body);
        this.statusCode = statusCode;
        this.body = body;
    }

    public int statusCode() {
        return statusCode;
    }

    public String body() {
        return body;
    }
}
