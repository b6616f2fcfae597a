/*
 * The gen-AI operation a span records, with the value written to nova_ai.operation.name.
 */
package kd.ai.nova.observation.trace;

public enum GenAiOperation {
    CHAT(GenAiAttributes.OPERATION_CHAT),
    EMBEDDING(GenAiAttributes.OPERATION_EMBEDDING);

    private final String value;

    GenAiOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
