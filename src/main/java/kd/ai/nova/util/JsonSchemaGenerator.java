/*
 * Renders the JSON Schema for a Java type as a string through Jackson's schema module, always
 * returning some schema text.
 */
package kd.ai.nova.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;

import java.lang.reflect.Type;

/**
 * <p>
 * json schema 生成器
 *
 */
public class JsonSchemaGenerator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String generateForType(Type type) {
        // Null and void types yield an empty object without calling Jackson.
        if (type == null || type == Void.class || type == void.class) {
            return "{}";
        }

        try {
            com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator schemaGen =
                    new com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator(MAPPER);
            JsonSchema jsonSchema = schemaGen.generateSchema(MAPPER.constructType(type));

            return MAPPER.writeValueAsString(jsonSchema);

        } catch (Exception e) {
            // Any generation or serialization failure falls back to an empty object schema instead
            // of propagating.
            return "{\"type\":\"object\",\"properties\":{}}";
        }
    }

}
