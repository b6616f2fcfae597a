/*
 * Exposes one reflected method as a tool. The constructor derives the specification and metadata
 * from the method's annotations and parameter types once. Each call parses the JSON input, binds
 * it to the parameters and invokes the method on the bound object. parametersSchema and arguments
 * walk the parameters by the same rules, so a name in the schema is the key read at call time, and
 * both skip context and memory-id parameters.
 */
package kd.ai.nova.core.tool.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.nova.core.model.chat.request.json.JsonObjectSchema;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolMemoryId;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.metadata.ToolMetadata;
import kd.ai.nova.exceptions.ToolExecutionException;
import kd.ai.nova.util.JsonParser;
import kd.ai.nova.util.JsonSchemaGenerator;

/**
 * A tool backed by one {@link Tool}-annotated method. JSON arguments are bound to the parameters
 * by their {@link ToolParam} names (a missing one is null); a {@link ToolContext} parameter gets
 * the call's context and a {@link ToolMemoryId} parameter its conversation id, both kept out of
 * the schema. A String result is returned as is, any other as JSON; whatever the call throws
 * comes out as {@link ToolExecutionException}.
 */
public class MethodToolCallback implements ToolCallback {

    /**
     * One static mapper, shared by all instances. Unknown properties are ignored, so extra fields
     * in an argument object do not fail conversion into a bean parameter.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Context key whose value is passed to a ToolMemoryId parameter.
     */
    private static final String CONVERSATION_ID_KEY = "chat_memory_conversation_id";

    private final Object toolObject;
    private final Method method;
    private final ToolSpecification toolSpecification;
    private final ToolMetadata toolMetadata;

    public MethodToolCallback(Object toolObject, Method method) {
        this.toolObject = toolObject;
        this.method = method;
        // Lets the method be invoked even when it or its class is not public.
        method.setAccessible(true);
        // The method must carry @Tool; without it, tool is null and the constructor throws
        // NullPointerException on the next line.
        Tool tool = method.getAnnotation(Tool.class);
        // Empty values fall back: a method named weather annotated with a bare @Tool gets
        // "weather" as both name and description.
        String name = tool.name().isEmpty() ? method.getName() : tool.name();
        this.toolSpecification = ToolSpecification.builder()
                .name(name)
                .description(tool.description().isEmpty() ? name : tool.description())
                .parameters(parametersSchema(method))
                .build();
        this.toolMetadata = ToolMetadata.builder().builtIn(tool.builtIn()).build();
    }

    @Override
    public ToolSpecification getToolSpecification() {
        return toolSpecification;
    }

    @Override
    public ToolMetadata getToolMetadata() {
        return toolMetadata;
    }

    @Override
    public String call(String toolInput) {
        // Without a context, ToolContext parameters and any ToolMemoryId parameter receive null.
        return call(toolInput, null);
    }

    @Override
    public String call(String toolInput, ToolContext toolContext) {
        Object result;
        try {
            // Argument parsing happens inside the try, so malformed JSON or a failed conversion
            // also comes out as ToolExecutionException.
            result = method.invoke(toolObject, arguments(toolInput, toolContext));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the reported message is that of the exception the
            // method itself threw.
            throw failure(e.getCause());
        } catch (Exception e) {
            throw failure(e);
        }
        // A String result is returned unchanged, without JSON quoting. Any other result, including
        // a null or a void method's null, is passed to JsonParser.toJson.
        return result instanceof String ? (String) result : JsonParser.toJson(result);
    }

    private ToolExecutionException failure(Throwable cause) {
        // Falls back to the simple class name when the cause has no message; a bare
        // NullPointerException gives "NullPointerException".
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        return new ToolExecutionException(message, cause);
    }

    private Object[] arguments(String toolInput, ToolContext toolContext) throws Exception {
        // Null, empty or whitespace-only input is treated as {}, so every JSON-bound parameter
        // gets null; a primitive parameter then makes invoke fail, which is reported as
        // ToolExecutionException.
        JsonNode input = toolInput == null || toolInput.trim().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(toolInput);
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            // The type check comes first, so a ToolContext parameter gets the context even if it
            // also carries ToolMemoryId.
            if (ToolContext.class.isAssignableFrom(parameter.getType())) {
                args[i] = toolContext;
            } else if (parameter.isAnnotationPresent(ToolMemoryId.class)) {
                // With no context the memory id is null; otherwise it is the value stored under
                // the conversation key, passed without conversion.
                args[i] = toolContext == null ? null : toolContext.getContext().get(CONVERSATION_ID_KEY);
            } else {
                JsonNode value = input.get(parameterName(parameter));
                // A missing key and JSON null both give null. Other values are converted to the
                // full generic type, so a List<Integer> parameter receives [1,2] as Integers, not
                // as JSON nodes.
                args[i] = value == null || value.isNull() ? null
                        : MAPPER.convertValue(value, MAPPER.constructType(parameter.getParameterizedType()));
            }
        }
        return args;
    }

    private static String parameterName(Parameter parameter) {
        ToolParam toolParam = parameter.getAnnotation(ToolParam.class);
        // Without a ToolParam name, this falls back to the reflected name, which is arg0, arg1 and
        // so on unless the class file keeps parameter names.
        return toolParam != null && !toolParam.name().isEmpty() ? toolParam.name() : parameter.getName();
    }

    private static JsonObjectSchema parametersSchema(Method method) {
        JsonObjectSchema.Builder builder = JsonObjectSchema.builder();
        List<String> required = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            // The same exclusion as in arguments(), so injected parameters never appear in the
            // schema shown to the model.
            if (ToolContext.class.isAssignableFrom(parameter.getType()) || parameter.isAnnotationPresent(ToolMemoryId.class)) {
                continue;
            }
            String name = parameterName(parameter);
            ToolParam toolParam = parameter.getAnnotation(ToolParam.class);
            Map<String, Object> schema = typeSchema(parameter.getParameterizedType());
            // typeSchema returns a fresh map each time, so adding the description here does not
            // affect any other property.
            if (toolParam != null && !toolParam.description().isEmpty()) {
                schema.put("description", toolParam.description());
            }
            builder.addProperty(name, schema);
            // A parameter without ToolParam counts as required, as does one that keeps the default
            // required = true.
            if (toolParam == null || toolParam.required()) {
                required.add(name);
            }
        }
        // The schema is always built, so a method with no model-visible parameters yields
        // {"type":"object","properties":{}} rather than null.
        return builder.required(required).build();
    }

    private static Map<String, Object> typeSchema(Type type) {
        Map<String, Object> schema = new LinkedHashMap<>();
        // Jackson resolves the generic Type to its raw class, for example List<String> to List;
        // the checks below test that class, while element types are read from the original Type.
        Class<?> raw = MAPPER.constructType(type).getRawClass();
        if (raw == String.class || raw == Character.class || raw == char.class) {
            schema.put("type", "string");
        } else if (raw == Boolean.class || raw == boolean.class) {
            schema.put("type", "boolean");
        } else if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class
                || raw == Short.class || raw == short.class || raw == Byte.class || raw == byte.class) {
            schema.put("type", "integer");
        } else if (Number.class.isAssignableFrom(raw) || raw == double.class || raw == float.class) {
            schema.put("type", "number");
        } else if (raw.isEnum()) {
            // Constants are listed by name(), ignoring any toString override: enum Unit { C, F }
            // gives {"type":"string","enum":["C","F"]}.
            List<String> values = new ArrayList<>();
            for (Object constant : raw.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
            schema.put("type", "string");
            schema.put("enum", values);
        } else if (raw.isArray() || Collection.class.isAssignableFrom(raw)) {
            // The element type is the array component, the first type argument of a parameterized
            // collection, or Object for a raw one, which then maps to object. For List<String> the
            // items schema is {"type":"string"}.
            Type element = raw.isArray() ? raw.getComponentType()
                    : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            schema.put("type", "array");
            schema.put("items", typeSchema(element));
        } else if (Map.class.isAssignableFrom(raw) || raw == Object.class) {
            // Maps and Object get only type object, with no properties listed.
            schema.put("type", "object");
        } else {
            // Any other type gets a schema from JsonSchemaGenerator, parsed back into a map and
            // stripped of urn ids before being merged in.
            schema.putAll(withoutIds(JsonParser.<Map<String, Object>>fromJson(JsonSchemaGenerator.generateForType(type),
                    new TypeReference<Map<String, Object>>() { }.getType())));
        }
        return schema;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> withoutIds(Map<String, Object> schema) {
        // Only ids of the urn:jsonschema: form are removed. The method then recurses into nested
        // maps and changes them in place; maps held inside lists are not visited.
        if (schema.get("id") instanceof String && ((String) schema.get("id")).startsWith("urn:jsonschema:")) {
            schema.remove("id");
        }
        for (Object value : schema.values()) {
            if (value instanceof Map) {
                withoutIds((Map<String, Object>) value);
            }
        }
        return schema;
    }
}
