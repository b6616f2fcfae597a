package kd.ai.nova.sandbox.model;

/**
 * A file a run created or changed; the path is relative to the session working directory.
 */
public class GeneratedFileInfo {

    private String path;

    public String getPath() {
        return path;
    }
}
