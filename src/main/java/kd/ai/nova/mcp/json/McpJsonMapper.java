package kd.ai.nova.mcp.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Abstraction for JSON serialization and deserialization.
 * Allows swapping JSON library implementations (Jackson, GSON, etc.)
 */
public interface McpJsonMapper {

    /**
     * Serialize an object to JSON string.
     */
    String toJson(Object value) throws McpJsonException;

    /**
     * Serialize an object to output stream.
     */
    void toJson(Object value, OutputStream out) throws McpJsonException;

    /**
     * Deserialize JSON string to object.
     */
    <T> T fromJson(String json, Type type) throws McpJsonException;

    /**
     * Deserialize JSON from input stream to object.
     */
    <T> T fromJson(InputStream inputStream, Type type) throws McpJsonException;

    /**
     * Deserialize JSON string to object with type information.
     */
    <T> T fromJson(String json, Class<T> clazz) throws McpJsonException;

    /**
     * Deserialize JSON from input stream to object with class type.
     */
    <T> T fromJson(InputStream inputStream, Class<T> clazz) throws McpJsonException;

    /**
     * Parse JSON string to a tree structure (JsonNode equivalent).
     */
    Object readTree(String json) throws McpJsonException;

    /**
     * Parse JSON from input stream to a tree structure.
     */
    Object readTree(InputStream inputStream) throws McpJsonException;

    /**
     * Convert object to tree structure.
     */
    Object valueToTree(Object value) throws McpJsonException;

    /**
     * Convert tree structure to object.
     */
    <T> T treeToValue(Object node, Type type) throws McpJsonException;

    /**
     * Create a new empty ObjectNode.
     */
    Object createObjectNode();

    /**
     * Create a new empty ArrayNode.
     */
    Object createArrayNode();
}
