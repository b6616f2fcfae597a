/*
 * Turns model text into an object of one fixed type: getFormat asks for JSON matching a schema
 * that JsonSchemaGenerator derives for that type, and parse strips code fences before handing the
 * text and type to JsonParser.
 */
package kd.ai.nova.util;

import java.lang.reflect.Type;

/**
 * <p>
 * Json输出解析器
 *
 */

public class JsonOutputParser<T> implements OutputParser<T> {

    private final Type targetType;

    public JsonOutputParser(Class<T> targetClass) {
        this.targetType = targetClass;
    }

    public JsonOutputParser(Type targetType) {
        this.targetType = targetType;
    }

    @Override
    public String getFormat() {
        String schema = JsonSchemaGenerator.generateForType(targetType);
        return String.format("\nYour response must be a JSON object that adheres to the following schema:\n" +
                "%s\n" +
                "Respond ONLY with the JSON. Do not include markdown code blocks or any other text.", schema);
    }

    @Override
    public T parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        // The ```json marker is removed first so no stray word remains; every fence anywhere in
        // the text is removed, not only leading or trailing ones.
        String cleanedText = text.replaceAll("```json", "").replaceAll("```", "").trim();

        return JsonParser.fromJson(cleanedText, this.targetType);
    }

    @Override
    public Type getTargetType() {
        return this.targetType;
    }
}
