package kd.ai.nova.core.tool.execution;

import kd.ai.nova.exceptions.ToolExecutionException;

/**
 * <p>
 * Extension hook for exception-to-result conversion within the tool execution process.
 * </p>
 *
 * <b>Benefits of Custom Exception Processing</b>:
 * <p>
 * By providing custom error messages when exceptions occur, the model can better understand the cause of the error
 * and make more informed adjustments to subsequent parameters during possible retries, which is especially useful in
 * automated workflows. Meaningful error messages can also help the model generate more appropriate responses in certain
 * scenarios, improving the overall user experience.
 *
 * <b>Example Use Cases</b>:
 * <p>
 * 1. <b>User-friendly error messages</b>: Provide clear error explanations for developers calling tools,
 *    helping them quickly locate the problem.
 * 2. <b>Automated parameter adjustment</b>: In automated systems, if a tool call fails, return specific error descriptions
 *    so the system can adjust parameters automatically.
 * 3. <b>Error logging</b>: In addition to catching exceptions, log error logs to facilitate developers in subsequent
 *    debugging and issue tracking.
 * 4. <b>Graceful degradation</b>: When an exception occurs (such as a backend service being temporarily unavailable), the
 *    processor can return preset "backup data" or some friendly messages.
 * 5. <b>Collaborative AI</b>: In automated AI scenarios, detailed error messages help improve the efficiency of parameter
 *    adjustment for parsing or retrying the problem from more specific error information.
 */
@FunctionalInterface
public interface ToolExecutionExceptionProcessor {

    /**
     * Converts a {@link ToolExecutionException} an execution error to a {@link String} to be sent back to the model.
     * This does not fail fast, test the returned string to decide if an error still needs to be thrown.
     *
     * @param exception         the throwable thrown by the tool body
     * @return the exception converted to a {@link String} to be sent back to the model
     */
    String process(ToolExecutionException exception);
}
