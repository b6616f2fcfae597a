package kd.ai.nova.sandbox.exception;

/**
 * A failed call to the sandbox server: either the HTTP exchange itself failed (status 0), or the
 * server answered with a non-2xx status, whose detail becomes the message.
 */
public class SandboxException extends RuntimeException {

    private final int statusCode;
    private final String errorCode;

    public SandboxException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
        this.errorCode = null;
    }

    public SandboxException(int statusCode, String errorCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
