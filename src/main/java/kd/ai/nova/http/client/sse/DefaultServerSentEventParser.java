package kd.ai.nova.http.client.sse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text/event-stream body line by line: "event:" names the event, "data:" lines are joined
 * with newlines, a blank line (or the end of the body) dispatches it; comments, "id:" and "retry:"
 * are skipped. A failure, in reading or in the listener, goes to onError and ends the parse;
 * otherwise onClose follows the last event.
 */
public class DefaultServerSentEventParser implements ServerSentEventParser {

    @Override
    public void parse(InputStream inputStream, ServerSentEventListener listener) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String event = null;
            StringBuilder data = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    dispatch(listener, event, data);
                    event = null;
                    data = null;
                    continue;
                }
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(line.startsWith(" ", colon + 1) ? colon + 2 : colon + 1);
                if (field.equals("event")) {
                    event = value;
                } else if (field.equals("data")) {
                    data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                }
            }
            dispatch(listener, event, data);
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        listener.onClose();
    }

    private static void dispatch(ServerSentEventListener listener, String event, StringBuilder data) {
        if (data != null) {
            listener.onEvent(new ServerSentEvent(event, data.toString()));
        }
    }
}
