package kd.ai.nova.core.tool;

/**
 * This interface represents a tool that a model can call. See specific implementations of this interface for details.
 */
public interface ToolExecutor {

    /**
     * This method is responsible for executing the given request and returning the result.
     *
     * @param request the {@link ToolExecutionRequest} to be executed.
     * @param toolContext the tool context used for the execution
     * @return A {@link String} that is the result of the execution of the request.
     */
    String execute(ToolExecutionRequest request, ToolContext toolContext);
}
