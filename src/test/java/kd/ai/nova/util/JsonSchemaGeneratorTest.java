/*
 * Checks the schema generated for a class with public fields. It must be an object whose String,
 * int and List<String> fields map to string, integer and an array of strings, and void must give
 * {}.
 */
package kd.ai.nova.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonSchemaGeneratorTest {

    public static class Person {
        public String name;
        public int age;
        public List<String> tags;
    }

    @Test
    void describesTheFieldsOfAClass() throws Exception {
        JsonNode schema = new ObjectMapper().readTree(JsonSchemaGenerator.generateForType(Person.class));
        assertEquals("object", schema.get("type").asText());
        assertEquals("string", schema.at("/properties/name/type").asText());
        assertEquals("integer", schema.at("/properties/age/type").asText());
        assertEquals("array", schema.at("/properties/tags/type").asText());
        assertEquals("string", schema.at("/properties/tags/items/type").asText());
        assertEquals("{}", JsonSchemaGenerator.generateForType(void.class));
    }
}
