/*
 * Sends JSON, multipart and streaming HTTP requests to one base URL through a pooled Apache
 * HttpClient and a Jackson mapper. Each public method builds a request and passes it to execute or
 * executeForStream. Both set the routing header from the last node value seen and the API key
 * header, then copy any routing header in the response back into sandboxNode, so later calls go to
 * whichever node the server last named. Non-2xx responses become a SandboxException built by
 * parseError, and IOExceptions are wrapped in SandboxException. close shuts down the client and
 * its pool.
 */
package kd.ai.nova.sandbox.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.ai.nova.sandbox.config.ClientConfig;
import kd.ai.nova.sandbox.exception.SandboxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 封装 Apache HttpClient，提供带 X-Sandbox-Node 路由头支持的 HTTP 请求方法。
 * 仅供 SDK 内部使用。
 */
public class HttpHelper implements Closeable {

    private static final String NODE_HEADER = "X-Sandbox-Node";
    private static final String API_KEY_HEADER = "X-API-Key";

    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String apiKey;
    /**
     * Null until a response carries the routing header. It is volatile so that a value written
     * while handling one thread's response is seen by requests on other threads; the last response
     * to write it wins.
     */
    private volatile String sandboxNode;

    public HttpHelper(String baseUrl, ClientConfig config) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = config.getApiKey();

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(config.getMaxConnections());
        // The per-route limit equals the total, so every pooled connection can go to the single
        // host behind baseUrl.
        connManager.setDefaultMaxPerRoute(config.getMaxConnections());

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(config.getConnectTimeout())
                .setSocketTimeout(config.getSocketTimeout())
                .build();

        this.httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(requestConfig)
                .build();

        // Java fields map to snake_case JSON (sandboxId becomes sandbox_id). Null fields are left
        // out of request bodies, and unknown response fields are ignored rather than failing.
        this.objectMapper = new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"))
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public <T> T get(String path, Class<T> responseType) {
        HttpGet request = new HttpGet(baseUrl + path);
        return execute(request, responseType);
    }

    public <T> T post(String path, Object body, Class<T> responseType) {
        HttpPost request = new HttpPost(baseUrl + path);
        // With a null body the POST is sent with no entity at all.
        if (body != null) {
            try {
                String json = objectMapper.writeValueAsString(body);
                request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            } catch (IOException e) {
                throw new SandboxException("Failed to serialize request body", e);
            }
        }
        return execute(request, responseType);
    }

    public <T> T delete(String path, Class<T> responseType) {
        HttpDelete request = new HttpDelete(baseUrl + path);
        return execute(request, responseType);
    }

    public <T> T uploadFile(String path, String fileName, InputStream inputStream, Class<T> responseType) {
        HttpPost request = new HttpPost(baseUrl + path);
        // The stream is sent as a part named "file" and is only read when the request executes. It
        // is not closed here.
        HttpEntity entity = MultipartEntityBuilder.create()
                .addBinaryBody("file", inputStream, ContentType.APPLICATION_OCTET_STREAM, fileName)
                .build();
        request.setEntity(entity);
        return execute(request, responseType);
    }

    public InputStream downloadFile(String path) {
        HttpGet request = new HttpGet(baseUrl + path);
        return executeForStream(request);
    }

    public InputStream postForStream(String path, Object body) {
        HttpPost request = new HttpPost(baseUrl + path);
        if (body != null) {
            try {
                String json = objectMapper.writeValueAsString(body);
                request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            } catch (IOException e) {
                throw new SandboxException("Failed to serialize request body", e);
            }
        }
        return executeForStream(request);
    }

    /**
     * On success the response is left open so that the returned content stream can still be read.
     * The caller owns that stream and must close it.
     */
    private InputStream executeForStream(HttpUriRequest request) {
        applyNodeHeader(request);
        applyApiKey(request);
        try {
            CloseableHttpResponse response = httpClient.execute(request);
            extractNodeHeader(response);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                // Closes the response right after its error body has been read, because on this
                // path no stream is handed back.
                try (response) {
                    throw parseError(statusCode, EntityUtils.toString(response.getEntity()));
                }
            }
            return response.getEntity().getContent();
        } catch (IOException e) {
            throw new SandboxException("HTTP request failed", e);
        }
    }

    private <T> T execute(HttpUriRequest request, Class<T> responseType) {
        applyNodeHeader(request);
        applyApiKey(request);
        // The whole body is read into a string inside the try, before the response is closed.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            extractNodeHeader(response);
            int statusCode = response.getStatusLine().getStatusCode();
            // A response with no entity keeps this empty string, so a 2xx reply with no body
            // returns null for any responseType.
            String responseBody = "";
            if (response.getEntity() != null) {
                responseBody = EntityUtils.toString(response.getEntity());
            }
            if (statusCode < 200 || statusCode >= 300) {
                throw parseError(statusCode, responseBody);
            }
            // A Void.class responseType or an empty body gives null without parsing.
            if (responseType == Void.class || responseBody.isEmpty()) {
                return null;
            }
            return objectMapper.readValue(responseBody, responseType);
        } catch (IOException e) {
            throw new SandboxException("HTTP request failed", e);
        }
    }

    /**
     * Expects a JSON object with a "detail" field: a 404 with {"detail":"not found"} gives the
     * message "not found". A body that is not JSON, or is empty, throws inside the try. A body of
     * "null" gives a null map, so the get call throws. In both cases the raw body becomes the
     * message.
     */
    private SandboxException parseError(int statusCode, String body) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> error = objectMapper.readValue(body, Map.class);
            Object detail = error.get("detail");
            String message = detail != null ? detail.toString() : body;
            return new SandboxException(statusCode, "API_ERROR", message);
        } catch (Exception e) {
            return new SandboxException(statusCode, "API_ERROR", body);
        }
    }

    /**
     * Exposes the shared mapper so that callers convert values with the same naming and null
     * rules.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    private void applyNodeHeader(HttpUriRequest request) {
        // Reads the volatile field once, so that the null check and the header use the same value.
        String node = this.sandboxNode;
        if (node != null) {
            request.setHeader(NODE_HEADER, node);
        }
    }

    private void applyApiKey(HttpUriRequest request) {
        // An empty key is treated the same as no key, and no header is sent.
        if (apiKey != null && !apiKey.isEmpty()) {
            request.setHeader(API_KEY_HEADER, apiKey);
        }
    }

    private void extractNodeHeader(CloseableHttpResponse response) {
        // A response without the header leaves the stored node unchanged.
        Header header = response.getFirstHeader(NODE_HEADER);
        if (header != null) {
            this.sandboxNode = header.getValue();
        }
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }
}
