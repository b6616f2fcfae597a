package kd.ai.nova.core.data.message;

import java.util.Objects;

/**
 * An image given by URL; for a {@code data:<mime>;base64,<data>} URL the MIME type and base64 data
 * are also available apart.
 */
public class ImageContent implements Content {

    private final String url;
    private final String mimeType;
    private final String base64Data;

    private ImageContent(String url) {
        this.url = url;
        String[] parsed = parseDataUrl(url);
        this.mimeType = parsed != null ? parsed[0] : null;
        this.base64Data = parsed != null ? parsed[1] : null;
    }

    public static ImageContent from(String url) {
        return new ImageContent(url);
    }

    /**
     * Splits {@code data:<mime>;base64,<data>} into mime and data; null for any other URL.
     */
    static String[] parseDataUrl(String url) {
        if (url == null || !url.startsWith("data:")) {
            return null;
        }
        int comma = url.indexOf(',');
        int marker = url.lastIndexOf(";base64", comma);
        if (comma < 0 || marker < 0) {
            return null;
        }
        return new String[]{url.substring(5, marker), url.substring(comma + 1)};
    }

    @Override
    public ContentType type() {
        return ContentType.IMAGE;
    }

    public String url() {
        return url;
    }

    /**
     * The MIME type of a data URL, else null.
     */
    public String mimeType() {
        return mimeType;
    }

    /**
     * The base64 data of a data URL, else null.
     */
    public String base64Data() {
        return base64Data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageContent && Objects.equals(url, ((ImageContent) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return "ImageContent { mimeType = " + mimeType + ", url length = " + (url == null ? 0 : url.length()) + " }";
    }
}
