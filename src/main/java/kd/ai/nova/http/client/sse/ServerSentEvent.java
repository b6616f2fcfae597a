/*
 * Value object for one parsed event. Equality and the hash compare both fields null-safely, so two
 * events with no name and the same data are equal.
 */
package kd.ai.nova.http.client.sse;

import java.util.Objects;

/**
 * One server-sent event: its event name (null when the stream gives none) and its data.
 */
public class ServerSentEvent {

    private final String event;
    private final String data;

    public ServerSentEvent(String event, String data) {
        this.event = event;
        this.data = data;
    }

    public String event() {
        return event;
    }

    public String data() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerSentEvent)) {
            return false;
        }
        ServerSentEvent other = (ServerSentEvent) o;
        return Objects.equals(event, other.event) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(event, data);
    }

    @Override
    public String toString() {
        // A null field prints as null inside quotes, so a missing name looks the same as the text
        // "null".
        return "ServerSentEvent { event = \"" + event + "\", data = \"" + data + "\" }";
    }
}
