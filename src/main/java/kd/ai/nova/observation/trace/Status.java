/*
 * Immutable pairing of a StatusCode with an optional description, compared by value. UNSET and OK
 * are shared instances without a description, while the error factories create a new ERROR
 * instance on every call, so errors must be compared with equals or isError rather than by
 * reference.
 */
package kd.ai.nova.observation.trace;

import java.io.Serializable;

/**
 * Description of Execution Status.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unset Status.
     */
    public static final Status UNSET = new Status(StatusCode.UNSET, null);

    /**
     * OK Status.
     */
    public static final Status OK = new Status(StatusCode.OK, null);

    private final StatusCode code;
    private final String description;

    /**
     * Private, so instances come only from the two constants and the error factories.
     */
    private Status(StatusCode code, String description) {
        this.code = code;
        this.description = description;
    }

    public StatusCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOk() {
        return code == StatusCode.OK;
    }

    public boolean isError() {
        return code == StatusCode.ERROR;
    }

    /**
     * Create an Error Status.
     */
    public static Status error(String description) {
        return new Status(StatusCode.ERROR, description);
    }

    /**
     * Create an Error Status from an Exception.
     */
    public static Status error(Throwable throwable) {
        // A null throwable yields the description "Unknown error"; a throwable whose getMessage
        // returns null yields an ERROR status with a null description.
        return error(throwable != null ? throwable.getMessage() : "Unknown error");
    }

    @Override
    public String toString() {
        if (description != null) {
            return "Status{code=" + code + ", description='" + description + "'}";
        }
        return "Status{code=" + code + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Status status = (Status) o;
        // Equal when codes match and the descriptions are both null or equal strings, so two
        // errors built from the same message compare equal.
        return code == status.code &&
               (description == null ? status.description == null : description.equals(status.description));
    }

    @Override
    public int hashCode() {
        int result = code.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
