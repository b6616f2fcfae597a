/*
 * Holds a MIME type as a lower-cased type and subtype plus a read-only map of parameters.
 * Parameter names are lower-cased and values are kept as given. Equality and hash code use all
 * three parts. toString writes the parameters in the order they were supplied, so Text/Plain with
 * Charset=UTF-8 prints as text/plain;charset=UTF-8.
 */
package kd.ai.nova.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A MIME type such as {@code image/png}, with optional parameters. Type, subtype and parameter
 * names compare case-insensitively; {@link #toString()} gives {@code type/subtype[;name=value]}.
 */
public class MimeType {

    private final String type;
    private final String subtype;
    private final Map<String, String> parameters;

    public MimeType(String type, String subtype) {
        this(type, subtype, Collections.emptyMap());
    }

    public MimeType(String type, String subtype, Map<String, String> parameters) {
        Assert.hasText(type, "type must not be empty");
        Assert.hasText(subtype, "subtype must not be empty");
        this.type = type.toLowerCase(Locale.ROOT);
        this.subtype = subtype.toLowerCase(Locale.ROOT);
        // Copies into a LinkedHashMap so the caller's map is not kept and insertion order survives
        // for toString. Names that differ only in case collapse into one entry, and the later one
        // wins.
        Map<String, String> params = new LinkedHashMap<>();
        parameters.forEach((k, v) -> params.put(k.toLowerCase(Locale.ROOT), v));
        this.parameters = Collections.unmodifiableMap(params);
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MimeType)) {
            return false;
        }
        MimeType other = (MimeType) o;
        // Map equality ignores order, so two types with the same parameters in a different order
        // are equal even though their toString output differs.
        return type.equals(other.type) && subtype.equals(other.subtype) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, subtype, parameters);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append('/').append(subtype);
        parameters.forEach((k, v) -> sb.append(';').append(k).append('=').append(v));
        return sb.toString();
    }
}
