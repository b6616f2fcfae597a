package kd.ai.nova.sandbox.config;

/**
 * Settings of a SandboxClient. Timeouts are in milliseconds; the socket timeout outlasts the
 * longest synchronous run the callers make (a 120 s command).
 */
public class ClientConfig {

    private String apiKey;
    private int maxConnections = 20;
    private int connectTimeout = 10_000;
    private int socketTimeout = 300_000;

    public static ClientConfig defaultConfig() {
        return new ClientConfig();
    }

    public String getApiKey() {
        return apiKey;
    }

    public ClientConfig setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
