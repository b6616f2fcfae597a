package kd.ai.nova.mcp.spec;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * MCP lifecycle and shared message types, as they appear in params and results on the wire.
 */
public final class McpSchema {

    private McpSchema() {
    }

    /** Params of the initialize request. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record InitializeRequest(String protocolVersion, ClientCapabilities capabilities,
            Implementation clientInfo) {

        public static class Builder {
            private String protocolVersion;
            private ClientCapabilities capabilities = new ClientCapabilities();
            private Implementation clientInfo;

            public Builder protocolVersion(String protocolVersion) {
                this.protocolVersion = protocolVersion;
                return this;
            }

            public Builder capabilities(ClientCapabilities capabilities) {
                // MCP requires a capabilities object, so null keeps the empty one.
                if (capabilities != null) {
                    this.capabilities = capabilities;
                }
                return this;
            }

            public Builder clientInfo(Implementation clientInfo) {
                this.clientInfo = clientInfo;
                return this;
            }

            public InitializeRequest build() {
                return new InitializeRequest(protocolVersion, capabilities, clientInfo);
            }
        }
    }

    /** Result of the initialize request. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InitializeResult {
        @JsonProperty
        private String protocolVersion;
        @JsonProperty
        private Map<String, Object> capabilities;
        @JsonProperty
        private Implementation serverInfo;
        @JsonProperty
        private String instructions;

        public String getProtocolVersion() {
            return protocolVersion;
        }

        public Map<String, Object> getCapabilities() {
            return capabilities;
        }

        public Implementation getServerInfo() {
            return serverInfo;
        }

        public String getInstructions() {
            return instructions;
        }
    }

    /** Name and version of a client or server. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Implementation(String name, String version) {
    }

    /**
     * What the client offers the server. Only experimental features can be declared: this client
     * answers no server requests (roots, sampling, elicitation).
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ClientCapabilities(Map<String, Object> experimental) {

        public ClientCapabilities() {
            this(null);
        }
    }

    /** Log levels; each name is its wire value. */
    public enum LoggingLevel {
        debug, info, notice, warning, error, critical, alert, emergency
    }

    /**
     * One content item of a tool result or prompt message: text, image or audio (data, mimeType),
     * resource (an embedded resource) or resource_link (uri, name).
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Content(String type, String text, String data, String mimeType, String uri, String name,
            Resource.ResourceContents resource) {
    }
}
