/*
 * Checks that the parser maps JSON into a record whether the JSON is bare or in a ```json fence,
 * ignoring unknown fields such as country. Blank input gives null, text without JSON throws
 * IllegalArgumentException, and the format text embeds the schema JsonSchemaGenerator makes for
 * the class.
 */
package kd.ai.nova.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonOutputParserTest {

    record City(String name, int population, List<String> districts) {
    }

    @Test
    void parsesFencedAndUnfencedJsonIntoTheTargetClass() {
        JsonOutputParser<City> parser = new JsonOutputParser<>(City.class);
        City expected = new City("Lyon", 520000, List.of("Part-Dieu"));

        assertEquals(expected, parser.parse("{\"name\":\"Lyon\",\"population\":520000,\"districts\":[\"Part-Dieu\"]}"));
        assertEquals(expected, parser.parse("```json\n{\"name\":\"Lyon\",\"population\":520000,"
                + "\"districts\":[\"Part-Dieu\"],\"country\":\"FR\"}\n```"));
        assertNull(parser.parse("  \n"));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("no json here"));
        assertTrue(parser.getFormat().contains(JsonSchemaGenerator.generateForType(City.class)));
    }
}
