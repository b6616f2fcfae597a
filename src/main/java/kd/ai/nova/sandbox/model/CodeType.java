package kd.ai.nova.sandbox.model;

/**
 * Language of code sent to run-code; the value is its wire name.
 */
public enum CodeType {

    PYTHON("python");

    private final String value;

    CodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
