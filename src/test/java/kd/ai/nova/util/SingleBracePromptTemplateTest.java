/*
 * Checks that placeholders, with or without spaces inside the braces, are found once per name and
 * replaced, while {"a": 1} stays literal. Values with $ and a backslash go in unchanged. A missing
 * variable throws IllegalArgumentException naming it in quotes, and a blank template is rejected
 * on creation.
 */
package kd.ai.nova.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SingleBracePromptTemplateTest {

    @Test
    void rendersEveryPlaceholder() {
        SingleBracePromptTemplate template = SingleBracePromptTemplate.create("Weather in { city } on {day}, {city}? Cost: $5 {\"a\": 1}");
        assertEquals(Set.of("city", "day"), template.getAllVariables());
        assertEquals("Weather in Paris on Monday, Paris? Cost: $5 {\"a\": 1}",
                template.render(Map.of("city", "Paris", "day", "Monday")));
        assertEquals("Price $1.50\\", SingleBracePromptTemplate.create("Price {p}").render(Map.of("p", "$1.50\\")));
    }

    @Test
    void rejectsMissingVariablesAndBlankTemplates() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> SingleBracePromptTemplate.create("Hi {name} from {city}").render(Map.of("name", "Ann")));
        assertTrue(e.getMessage().contains("'city'"));
        assertThrows(IllegalArgumentException.class, () -> SingleBracePromptTemplate.create("  "));
    }
}
