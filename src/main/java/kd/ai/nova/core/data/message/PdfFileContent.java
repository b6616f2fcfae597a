/*
 * Wraps a PDF given as a data URL, keeping the URL and the base64 part that
 * ImageContent.parseDataUrl extracts at construction. Equality and hash depend on the URL alone,
 * and toString prints only the URL's length.
 */
package kd.ai.nova.core.data.message;

import java.util.Objects;

/**
 * A PDF file given as a {@code data:application/pdf;base64,<data>} URL.
 */
public class PdfFileContent implements Content {

    private final String url;
    private final String base64Data;

    private PdfFileContent(String url) {
        this.url = url;
        // When parseDataUrl returns null, base64Data stays null and construction still succeeds;
        // otherwise element 1 of its result is kept as the data.
        String[] parsed = ImageContent.parseDataUrl(url);
        this.base64Data = parsed != null ? parsed[1] : null;
    }

    public static PdfFileContent from(String url) {
        return new PdfFileContent(url);
    }

    @Override
    public ContentType type() {
        return ContentType.PDF;
    }

    public String url() {
        return url;
    }

    public String mimeType() {
        return "application/pdf";
    }

    /**
     * The base64 data of a data URL, else null.
     */
    public String base64Data() {
        return base64Data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfFileContent && Objects.equals(url, ((PdfFileContent) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return "PdfFileContent { url length = " + (url == null ? 0 : url.length()) + " }";
    }
}
