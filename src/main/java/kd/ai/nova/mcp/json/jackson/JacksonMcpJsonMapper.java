/*
 * Implements the JSON mapper abstraction on top of a single Jackson ObjectMapper that every method
 * shares, so its configuration governs all reads, writes and tree conversions. Each method
 * delegates to that mapper and rethrows Jackson failures as McpJsonException, with a message
 * naming the target type where there is one. Trees are handed out as plain Object but are always
 * Jackson nodes, so treeToValue expects a node produced by readTree, valueToTree or the create
 * methods. The no-argument constructor builds a lenient configuration, while the other constructor
 * takes a caller's mapper unchanged.
 */
package kd.ai.nova.mcp.json.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import kd.ai.nova.mcp.json.McpJsonException;
import kd.ai.nova.mcp.json.McpJsonMapper;

/**
 * JSON mapper implementation using Jackson library.
 */
public class JacksonMcpJsonMapper implements McpJsonMapper {

    /**
     * Shared by every call; Jackson's ObjectMapper is thread-safe once configured, so any later
     * configuration change affects all users of this instance.
     */
    private final ObjectMapper objectMapper;

    /**
     * Create a new JacksonMcpJsonMapper with default configuration.
     */
    public JacksonMcpJsonMapper() {
        this(createDefaultObjectMapper());
    }

    /**
     * Create a new JacksonMcpJsonMapper with custom ObjectMapper.
     */
    public JacksonMcpJsonMapper(ObjectMapper objectMapper) {
        // The given mapper is used as-is, without the defaults below, so null fields, unknown
        // properties and comments follow whatever it was set up with.
        this.objectMapper = objectMapper;
    }

    /**
     * Create the default Jackson ObjectMapper configuration.
     */
    public static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Null-valued fields are left out of the output, so an object whose optional field is null
        // writes no key for it rather than "key":null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Input with extra properties that the target class lacks is read without error, and the
        // extras are dropped.
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        return mapper;
    }

    @Override
    public String toJson(Object value) throws McpJsonException {
        try {
            // Jackson's JsonProcessingException extends IOException, so this catch also covers
            // mapping failures such as a getter that throws.
            return objectMapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new McpJsonException("Failed to serialize object to JSON", e);
        }
    }

    @Override
    public void toJson(Object value, OutputStream out) throws McpJsonException {
        try {
            objectMapper.writeValue(out, value);
        } catch (IOException e) {
            throw new McpJsonException("Failed to serialize object to JSON", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Type type) throws McpJsonException {
        try {
            // Building a JavaType from the reflective Type keeps generic arguments, so a
            // ParameterizedType for List<Foo> yields Foo elements rather than maps.
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            return (T) objectMapper.readValue(json, javaType);
        } catch (IOException e) {
            throw new McpJsonException("Failed to deserialize JSON to " + type.getTypeName(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T fromJson(InputStream inputStream, Type type) throws McpJsonException {
        try {
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            return (T) objectMapper.readValue(inputStream, javaType);
        } catch (IOException e) {
            throw new McpJsonException("Failed to deserialize JSON to " + type.getTypeName(), e);
        }
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) throws McpJsonException {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new McpJsonException("Failed to deserialize JSON to " + clazz.getName(), e);
        }
    }

    @Override
    public <T> T fromJson(InputStream inputStream, Class<T> clazz) throws McpJsonException {
        try {
            return objectMapper.readValue(inputStream, clazz);
        } catch (IOException e) {
            throw new McpJsonException("Failed to deserialize JSON to " + clazz.getName(), e);
        }
    }

    @Override
    public Object readTree(String json) throws McpJsonException {
        try {
            // Returns a Jackson JsonNode typed as Object, which callers can later pass to
            // treeToValue.
            return objectMapper.readTree(json);
        } catch (IOException e) {
            throw new McpJsonException("Failed to parse JSON", e);
        }
    }

    @Override
    public Object readTree(InputStream inputStream) throws McpJsonException {
        try {
            return objectMapper.readTree(inputStream);
        } catch (IOException e) {
            throw new McpJsonException("Failed to parse JSON", e);
        }
    }

    @Override
    public Object valueToTree(Object value) throws McpJsonException {
        try {
            // valueToTree reports a conversion failure with IllegalArgumentException rather than
            // IOException, hence the different catch.
            return objectMapper.valueToTree(value);
        } catch (IllegalArgumentException e) {
            throw new McpJsonException("Failed to convert object to tree", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T treeToValue(Object node, Type type) throws McpJsonException {
        try {
            // A node that is not a Jackson JsonNode fails the cast with ClassCastException, which
            // this catch does not handle, so it is not wrapped in McpJsonException.
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            // The node must be a Jackson JsonNode, such as one returned by readTree or valueToTree
            // We use Object as the parameter type for compatibility with our interface
            return (T) objectMapper.treeToValue((com.fasterxml.jackson.databind.JsonNode) node, javaType);
        } catch (IOException e) {
            throw new McpJsonException("Failed to convert tree to " + type.getTypeName(), e);
        }
    }

    @Override
    public Object createObjectNode() {
        return objectMapper.createObjectNode();
    }

    @Override
    public Object createArrayNode() {
        return objectMapper.createArrayNode();
    }

    /**
     * Get the underlying ObjectMapper for advanced use cases.
     */
    public ObjectMapper getObjectMapper() {
        // Exposes the shared mapper itself, so any configuration change made through it affects
        // every call on this instance.
        return objectMapper;
    }

    /**
     * Create an empty ObjectNode using a fresh ObjectMapper.
     */
    public static ObjectNode objectNode() {
        // Each call builds a new default ObjectMapper just to reach its node factory, so these
        // helpers need no instance but do not apply the lenient settings above.
        return new ObjectMapper().createObjectNode();
    }

    /**
     * Create an empty ArrayNode using a fresh ObjectMapper.
     */
    public static ArrayNode arrayNode() {
        return new ObjectMapper().createArrayNode();
    }
}
