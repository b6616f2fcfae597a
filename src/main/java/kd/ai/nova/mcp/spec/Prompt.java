/*
 * Jackson maps each record to the JSON of its MCP message. NON_NULL drops null fields when
 * writing, so an absent description or arguments map is simply omitted, and ignoreUnknown lets a
 * server reply carry fields these records lack without failing. A client reads ListPromptsResult,
 * builds a GetPromptRequest with its Builder and reads back a GetPromptResult whose messages reuse
 * McpSchema.Content.
 */
package kd.ai.nova.mcp.spec;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A prompt template the server offers, with the prompts/list and prompts/get messages.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Prompt(String name, String description, List<PromptArgument> arguments) {

    /**
     * required is a Boolean rather than a boolean, so a missing flag stays null and is left out
     * when written, which is distinct from false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PromptArgument(String name, String description, Boolean required) {
    }

    /**
     * A non-null nextCursor means more prompts remain; it is sent back in the next list call to
     * get the following page.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListPromptsResult(List<Prompt> prompts, String nextCursor) {
    }

    /** Params of prompts/get; MCP expects string argument values. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record GetPromptRequest(String name, Map<String, Object> arguments) {

        /**
         * Fields start null and build() keeps them as they are, so an unset arguments map is left
         * out of the params by NON_NULL.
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

            public GetPromptRequest build() {
                return new GetPromptRequest(name, arguments);
            }
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record GetPromptResult(String description, List<PromptMessage> messages) {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PromptMessage(String role, McpSchema.Content content) {
    }
}
