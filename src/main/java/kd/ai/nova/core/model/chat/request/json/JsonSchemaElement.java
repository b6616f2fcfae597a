package kd.ai.nova.core.model.chat.request.json;

import kd.ai.nova.util.Experimental;

/**
 * Represents an element of a JSON schema.
 */
@Experimental
public interface JsonSchemaElement {
}
