/*
 * Turns a failed tool call into the text passed back to the model. It picks the first non-empty
 * value of the exception's message and its cause's message.
 */
package kd.ai.nova.core.tool.execution;

import kd.ai.nova.exceptions.ToolExecutionException;

/**
 * Sends the failed tool's message to the model (its cause's when it has none, else the class name).
 */
public class DefaultToolExecutionExceptionProcessor implements ToolExecutionExceptionProcessor {

    private DefaultToolExecutionExceptionProcessor() {
    }

    @Override
    public String process(ToolExecutionException exception) {
        String message = exception.getMessage();
        if ((message == null || message.isEmpty()) && exception.getCause() != null) {
            message = exception.getCause().getMessage();
        }
        // With neither message usable, the result is the exception's simple class name: for
        // example, a ToolExecutionException with no message and no cause yields
        // "ToolExecutionException".
        return message != null && !message.isEmpty() ? message : exception.getClass().getSimpleName();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public DefaultToolExecutionExceptionProcessor build() {
            return new DefaultToolExecutionExceptionProcessor();
        }
    }
}
