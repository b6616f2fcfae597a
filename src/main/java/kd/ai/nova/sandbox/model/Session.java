package kd.ai.nova.sandbox.model;

/**
 * A sandbox session; its id is the first argument of almost every SandboxClient call.
 */
public class Session {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
