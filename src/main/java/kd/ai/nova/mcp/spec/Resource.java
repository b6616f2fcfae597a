/*
 * The records mirror the resources messages in JSON. They cover listing with nextCursor paging,
 * reading by URI, subscribing and unsubscribing, listing URI templates, and the notification the
 * server sends when a subscribed URI changes. Reply records ignore unknown fields, and NON_NULL
 * omits null ones when writing.
 */
package kd.ai.nova.mcp.spec;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A resource the server offers, with the resources/* messages.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Resource(String uri, String name, String description, String mimeType) {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListResourcesResult(List<Resource> resources, String nextCursor) {
    }

    public record ReadResourceRequest(String uri) {
    }

    /**
     * One read may return several contents entries, each with text or blob set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ReadResourceResult(List<ResourceContents> contents) {
    }

    /** Contents of one resource: text, or blob (base64) for binary data. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ResourceContents(String uri, String mimeType, String text, String blob) {
    }

    /**
     * After this request the server is to send ResourceUpdatedNotification for the uri until an
     * UnsubscribeRequest names the same uri.
     */
    public record SubscribeRequest(String uri) {
    }

    public record UnsubscribeRequest(String uri) {
    }

    /**
     * uriTemplate is a URI template, not a concrete uri, so it has to be filled in before it can
     * be read.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ResourceTemplate(String uriTemplate, String name, String description, String mimeType) {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListResourceTemplatesResult(List<ResourceTemplate> resourceTemplates, String nextCursor) {
    }

    /** Params of notifications/resources/updated. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ResourceUpdatedNotification(String uri) {
    }
}
