package kd.ai.nova.sandbox.model;

/**
 * An entry of a listed directory; the path is relative to the session working directory.
 */
public class FileInfo {

    private String path;
    private boolean directory;

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }
}
