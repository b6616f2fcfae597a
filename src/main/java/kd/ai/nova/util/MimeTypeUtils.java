/*
 * Splits the text on semicolons and checks that the first piece has exactly one slash between a
 * non-empty type and subtype. Each later piece is read as a name=value pair, and the result is
 * handed to a new MimeType.
 */
package kd.ai.nova.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MimeTypeUtils {

    private MimeTypeUtils() {
    }

    /**
     * Parses {@code type/subtype} with optional {@code ;name=value} parameters.
     *
     * @throws IllegalArgumentException if the text is not a MIME type
     */
    public static MimeType parseMimeType(String mimeType) {
        Assert.hasText(mimeType, "mimeType must not be empty");
        String[] parts = mimeType.split(";");
        String fullType = parts[0].trim();
        int slash = fullType.indexOf('/');
        // Rejects a missing or leading slash, a trailing slash and a second slash, so text/ and
        // a/b/c both throw.
        if (slash <= 0 || slash == fullType.length() - 1 || fullType.indexOf('/', slash + 1) >= 0) {
            throw new IllegalArgumentException("Invalid mime type: \"" + mimeType + "\"");
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // Empty pieces, such as those from a doubled semicolon, are skipped. A piece with no
            // equals sign, or nothing before it, throws.
            if (eq <= 0) {
                if (part.isEmpty()) {
                    continue;
                }
                throw new IllegalArgumentException("Invalid mime type parameter in: \"" + mimeType + "\"");
            }
            parameters.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return new MimeType(fullType.substring(0, slash), fullType.substring(slash + 1), parameters);
    }
}
