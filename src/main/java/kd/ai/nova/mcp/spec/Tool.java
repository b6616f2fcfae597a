/*
 * Tools are found through ListToolsResult, which is paged by nextCursor. Each tool's inputSchema
 * is a JSON Schema held as a raw map, and it describes the arguments map that a CallToolRequest
 * carries. The reply, CallToolResult, holds content items and may also hold structuredContent.
 * Replies ignore unknown fields, and NON_NULL omits nulls when writing.
 */
package kd.ai.nova.mcp.spec;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A tool the server offers, with the tools/list and tools/call messages.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Tool(String name, String description, Map<String, Object> inputSchema) {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListToolsResult(List<Tool> tools, String nextCursor) {
    }

    /**
     * arguments are expected to follow the tool's inputSchema; a null map is left out of the
     * params.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CallToolRequest(String name, Map<String, Object> arguments) {

        /**
         * Nothing is checked in build(), so a missing name reaches the server as an absent field.
         */
        public static class Builder {
            private String name;
            private Map<String, Object> arguments;

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder arguments(Map<String, Object> arguments) {
                this.arguments = arguments;
                return this;
            }

            public CallToolRequest build() {
                return new CallToolRequest(name, arguments);
            }
        }
    }

    /** A tool's outcome; a failure inside the tool comes back with isError true, not as an McpError. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CallToolResult(List<McpSchema.Content> content, @JsonProperty("isError") Boolean isError,
            Map<String, Object> structuredContent) {
    }
}
