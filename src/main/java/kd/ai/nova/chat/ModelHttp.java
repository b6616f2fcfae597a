/*
 * Sends JSON POSTs to model endpoints and either returns the whole answer body or feeds its
 * server-sent events to a consumer. call and stream both run through exchange. For each attempt,
 * exchange builds a fresh HttpPost, schedules an abort of it on the shared TIMER, runs it under
 * its own observation, and hands the body to a BodyReader. Retry state lives only in exchange's
 * loop counter. The HTTP client and its connection pool belong to one instance, while the abort
 * thread is static and shared by every instance.
 */
package kd.ai.nova.chat;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.http.client.HttpException;
import kd.ai.nova.http.client.HttpMethod;
import kd.ai.nova.http.client.observation.HttpObservationContext;
import kd.ai.nova.http.client.sse.DefaultServerSentEventParser;
import kd.ai.nova.http.client.sse.ServerSentEvent;
import kd.ai.nova.http.client.sse.ServerSentEventListener;
import kd.ai.nova.observation.ObservationFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The HTTP layer of the chat models: JSON POSTs with ModelOptions' custom headers (null values
 * skipped), its connect timeout, and its overall timeout, which bounds a call to its whole answer
 * and a stream until the answer starts (and then each read). I/O errors, 429 and 5xx are retried up
 * to maxRetries times, never once a stream has started; another non-2xx answer throws an
 * HttpException. Each attempt is observed through an HttpObservationContext.
 */
final class ModelHttp {

    /**
     * One daemon thread serves every ModelHttp and fires the aborts of requests that outlive
     * timeoutMillis; as a daemon it does not keep the JVM running.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nova-model-timeout");
        t.setDaemon(true);
        return t;
    });

    /**
     * Automatic retries are disabled, so the loop in exchange is the only place a request is
     * repeated and every repeat counts against maxRetries; the pool allows 32 connections per
     * route and 64 in total.
     */
    private final CloseableHttpClient client;
    private final Map<String, String> customHeaders;
    private final int maxRetries;
    /**
     * Used twice: as the socket timeout, which limits each read, and as the delay of the scheduled
     * abort, which limits the attempt as a whole.
     */
    private final long timeoutMillis;

    ModelHttp(ModelOptions options) {
        // The connect timeout falls back to 5000 ms and bounds both opening a connection and
        // leasing one from the pool.
        int connect = (int) millis(options.getConnectTimeoutMillis(), 5000);
        this.timeoutMillis = millis(options.getTimeoutMillis(), 60000);
        this.customHeaders = options.getCustomHeaders() == null ? Map.of() : options.getCustomHeaders();
        // With no value the loop makes a single attempt; zero or a negative count also means no
        // retry, because attempt >= maxRetries already holds at attempt 0.
        this.maxRetries = options.getMaxRetries() == null ? 0 : options.getMaxRetries();
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connect).setConnectionRequestTimeout(connect)
                .setSocketTimeout((int) timeoutMillis).build();
        // useSystemProperties makes the client take JVM settings such as proxy properties.
        this.client = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config)
                .disableAutomaticRetries().setMaxConnPerRoute(32).setMaxConnTotal(64).build();
    }

    /**
     * A null or non-positive value means unset: null gives the fallback, 0 and -1 give the
     * fallback, and 1500 stays 1500.
     */
    private static long millis(Long value, long fallback) {
        return value == null || value <= 0 ? fallback : value;
    }

    /**
     * The single place the HTTP observations take their registry from: the shared one of
     * ObservationFactory, which carries the trace handler.
     */
    private static ObservationRegistry observationRegistry() {
        return ObservationFactory.getObservationRegistryConfig().getObservationRegistry();
    }

    /**
     * POSTs the body and returns the answer's body.
     */
    String call(String url, Map<String, String> headers, String body) {
        // The abort stays scheduled until exchange's finally block, so for a call the overall
        // timeout also covers reading the whole body.
        return exchange(url, headers, body, false, in -> new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * POSTs the body and hands each server-sent event of the answer to onEvent, on this thread,
     * until the body ends; a failure once the stream has started is thrown without a retry.
     */
    void stream(String url, Map<String, String> headers, String body, Consumer<ServerSentEvent> onEvent) {
        // The reader's result is ignored and it returns null; events reach onEvent while parse
        // runs, and any error is checked only after parse has returned.
        exchange(url, headers, body, true, in -> {
            // A one-slot array lets the anonymous listener record the error; a later onError
            // overwrites an earlier one.
            Throwable[] error = new Throwable[1];
            new DefaultServerSentEventParser().parse(in, new ServerSentEventListener() {
                @Override
                public void onEvent(ServerSentEvent event) {
                    onEvent.accept(event);
                }

                @Override
                public void onError(Throwable e) {
                    error[0] = e;
                }
            });
            // A RuntimeException reported by the parser is rethrown as it is, and any other
            // Throwable is wrapped. Both are unchecked, so exchange's RuntimeException branch
            // records them and never retries.
            if (error[0] instanceof RuntimeException) {
                throw (RuntimeException) error[0];
            }
            if (error[0] != null) {
                throw new NovaException("The stream from " + url + " broke off: " + error[0], error[0]);
            }
            return null;
        });
    }

    /**
     * Lets a reader throw IOException; one thrown while reading lands in exchange's IOException
     * branch and is retried while attempts remain.
     */
    private interface BodyReader<T> {
        T read(InputStream in) throws IOException;
    }

    private <T> T exchange(String url, Map<String, String> headers, String body, boolean stream, BodyReader<T> reader) {
        // Encoded once and reused for every attempt.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The loop ends only by return or throw, and attempt counts from 0, so maxRetries = 2
        // allows up to three attempts.
        for (int attempt = 0; ; attempt++) {
            HttpPost post = new HttpPost(url);
            // Custom headers go first and per-call headers second, both through setHeader, so a
            // per-call header replaces a custom one of the same name; the streaming Accept header
            // is set last and wins over both.
            customHeaders.forEach((name, value) -> {
                if (value != null) {
                    post.setHeader(name, value);
                }
            });
            headers.forEach(post::setHeader);
            if (stream) {
                post.setHeader("Accept", "text/event-stream");
            }
            post.setEntity(new ByteArrayEntity(bytes, ContentType.APPLICATION_JSON));
            // Each attempt gets its own context and observation, so a retried request shows up as
            // several observations.
            HttpObservationContext context = new HttpObservationContext(HttpMethod.POST, url, bytes.length);
            Observation observation = Observation.createNotStarted("nova.ai.http.client", () -> context,
                    observationRegistry()).contextualName("POST " + url).start();
            // Scheduled before execute, so the abort bounds connecting, waiting for the status
            // line and, for a call, reading the body.
            ScheduledFuture<?> timeout = TIMER.schedule(post::abort, timeoutMillis, TimeUnit.MILLISECONDS);
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                context.setStatusCode(status);
                // Without an entity the stream is empty: the error body becomes "" and the reader
                // sees immediate end of input.
                InputStream in = response.getEntity() == null ? InputStream.nullInputStream()
                        : new CountingStream(response.getEntity().getContent(), context);
                // Any status outside 200 to 299 is an error, and its body is read first so it ends
                // up in the exception and in the counted size.
                if (status / 100 != 2) {
                    HttpException error = new HttpException(status,
                            new String(in.readAllBytes(), StandardCharsets.UTF_8), "POST " + url);
                    // Only 429 and 5xx are retried, and only while attempts remain. For example, a
                    // 404 is thrown at once, while a 503 at attempt 0 with maxRetries 2 is
                    // recorded, followed by a pause and attempt 1. Because the throw happens
                    // inside the try block, the RuntimeException branch records it on the
                    // observation.
                    if (attempt >= maxRetries || (status != 429 && status < 500)) {
                        throw error;
                    }
                    // On the retry path the error is only recorded; control then falls through
                    // finally to the back-off pause.
                    observation.error(error);
                } else {
                    if (stream) {
                        // Once a stream has a 2xx status, the overall abort is cancelled so a long
                        // answer is not cut off, leaving only the per-read socket timeout.
                        timeout.cancel(false);
                    }
                    // The reader runs while the response is still open, and try-with-resources
                    // closes the response after the reader returns or throws.
                    return reader.read(in);
                }
            } catch (IOException e) {
                observation.error(e);
                // Once the retries are used up, the I/O failure is wrapped with the URL; otherwise
                // the loop pauses and tries again.
                if (attempt >= maxRetries) {
                    throw new NovaException("POST " + url + " failed: " + e, e);
                }
            } catch (RuntimeException e) {
                observation.error(e);
                throw e;
            } finally {
                // Cancelling again in finally covers every exit; cancelling a future that has
                // already run or been cancelled has no effect.
                timeout.cancel(false);
                observation.stop();
            }
            try {
                // The back-off doubles from 200 ms up to a 5000 ms cap: attempts 0 to 4 wait 200,
                // 400, 800, 1600 and 3200 ms, and later ones wait 5000 ms.
                Thread.sleep(Math.min(200L << attempt, 5000L));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before throwing so callers further up still see
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new NovaException("Interrupted while waiting to retry POST " + url, e);
            }
        }
    }

    /**
     * Counts the bytes read into the observation's response body size.
     */
    private static final class CountingStream extends FilterInputStream {

        /**
         * This is the context of the current attempt, and the size keeps growing across reads of
         * the body.
         */
        private final HttpObservationContext context;

        CountingStream(InputStream in, HttpObservationContext context) {
            super(in);
            this.context = context;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A return of -1 means end of stream and adds nothing to the size.
            if (b >= 0) {
                context.setResponseBodySize(context.getResponseBodySize() + 1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Only positive counts are added, so end of stream (-1) and empty reads (0) leave the
            // size unchanged.
            if (n > 0) {
                context.setResponseBodySize(context.getResponseBodySize() + n);
            }
            return n;
        }
    }
}
