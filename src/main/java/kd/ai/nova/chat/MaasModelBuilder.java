/*
 * Holds source code, scene and scene session id values set through a fluent builder and turns them
 * into report HTTP headers.
 */
package kd.ai.nova.chat;

import java.util.HashMap;
import java.util.Map;

public class MaasModelBuilder {
    private String sourceCode;
    private String scene;
    private String sceneSessionId;

    public static MaasModelBuilder createBuilder() {
        return new MaasModelBuilder();
    }

    public MaasModelBuilder sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public MaasModelBuilder scene(String scene) {
        this.scene = scene;
        return this;
    }

    public MaasModelBuilder sceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
        return this;
    }

    /**
     * 转为 HTTP Header Map。
     */
    public Map<String, String> toHeaders() {
        // The source code header is always put, even when null; the scene and session headers are
        // added only when set.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-report-sourcecode", sourceCode);
        if (scene != null) {
            headers.put("x-report-sceneid", scene);
        }
        if (sceneSessionId != null) {
            headers.put("x-report-sessionid", sceneSessionId);
        }
        return headers;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getScene() {
        return scene;
    }

    public String getSceneSessionId() {
        return sceneSessionId;
    }
}
