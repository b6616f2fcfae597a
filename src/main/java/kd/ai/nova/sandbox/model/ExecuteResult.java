package kd.ai.nova.sandbox.model;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of run-code or run-command. A failed or timed-out run has success false and says why in
 * stderr; generated files are those the run created or changed, never null.
 */
public class ExecuteResult {

    private boolean success;
    private String stdout;
    private String stderr;
    private String output;
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<GeneratedFileInfo> generatedFiles = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    /**
     * stdout followed by stderr.
     */
    public String getOutput() {
        return output;
    }

    public List<GeneratedFileInfo> getGeneratedFiles() {
        return generatedFiles;
    }
}
