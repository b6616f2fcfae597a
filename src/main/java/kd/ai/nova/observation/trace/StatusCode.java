/*
 * The three outcomes of an execution, with one test per value; UNSET is the value a trace holds
 * until a result is set.
 */
package kd.ai.nova.observation.trace;

/**
 * Status Code.
 */
public enum StatusCode {

    /**
     * The default, unset state.
     */
    UNSET,

    /**
     * Execution completed successfully.
     */
    OK,

    /**
     * Execution failed with an error.
     */
    ERROR;

    public boolean isSuccess() {
        return this == OK;
    }

    public boolean isError() {
        return this == ERROR;
    }

    public boolean isUnset() {
        return this == UNSET;
    }
}
