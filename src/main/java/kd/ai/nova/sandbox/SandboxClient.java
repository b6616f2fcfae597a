/*
 * Wraps the HTTP API of a code-execution sandbox. Every public method builds a path under
 * /api/sessions, adds a map body where needed, and hands both to one shared HttpHelper, which
 * close also closes. A typical flow creates a session, keeps it alive with heartbeats, runs code
 * or shell commands in it, moves files in and out, and then destroys it; the session id returned
 * by the server is the first argument of almost every call. File paths are checked against
 * absolute and parent-directory forms before they are URL-encoded with their slashes kept, and the
 * download methods return open streams that the caller must close.
 */
package kd.ai.nova.sandbox;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.sandbox.config.ClientConfig;
import kd.ai.nova.sandbox.internal.HttpHelper;
import kd.ai.nova.sandbox.model.CodeType;
import kd.ai.nova.sandbox.model.ExecuteResult;
import kd.ai.nova.sandbox.model.FileInfo;
import kd.ai.nova.sandbox.model.GeneratedFileInfo;
import kd.ai.nova.sandbox.model.Session;

/**
 * 代码执行沙盒 JDK 客户端。
 *
 * <p>提供会话管理、代码执行、命令执行和文件操作能力。
 *
 * <pre>{@code
 * // 基础用法
 * try (SandboxClient client = new SandboxClient("http://127.0.0.1:8194")) {
 *     Session session = client.createSession();
 *
 *     ExecuteResult result = client.runCode(
 *         session.getSessionId(), CodeType.PYTHON, "print('hello')");
 *
 *     System.out.println(result.getOutput());
 *
 *     client.destroySession(session.getSessionId());
 * }
 * }</pre>
 */
public class SandboxClient implements Closeable {

    /**
     * Built once from the base URL and the configuration, then shared by every request; close
     * delegates to it.
     */
    private final HttpHelper httpHelper;

    /**
     * 创建沙盒客户端（使用默认配置）。
     *
     * @param baseUrl 沙盒服务地址，如 "http://127.0.0.1:8194"
     */
    public SandboxClient(String baseUrl) {
        this(baseUrl, ClientConfig.defaultConfig());
    }

    /**
     * 创建沙盒客户端（指定 API Key）。
     *
     * @param baseUrl 沙盒服务地址
     * @param apiKey  API 密钥
     */
    public SandboxClient(String baseUrl, String apiKey) {
        // The API key is set on the default configuration, so every other setting keeps its
        // default.
        this(baseUrl, ClientConfig.defaultConfig().setApiKey(apiKey));
    }

    /**
     * 创建沙盒客户端（指定完整配置）。
     *
     * @param baseUrl 沙盒服务地址
     * @param config  客户端配置
     */
    public SandboxClient(String baseUrl, ClientConfig config) {
        this.httpHelper = new HttpHelper(baseUrl, config);
    }

    // ==================== 会话管理 ====================

    /**
     * 创建沙盒会话（使用默认超时）。
     *
     * @return 会话信息
     */
    public Session createSession() {
        return createSession(null);
    }

    /**
     * 创建沙盒会话。
     *
     * @param timeoutMinutes 会话超时时间（分钟），null 使用服务端默认值
     * @return 会话信息
     */
    public Session createSession(Integer timeoutMinutes) {
        String path = "/api/sessions";
        if (timeoutMinutes != null) {
            // The timeout goes in a query parameter, not a body: 30 yields
            // /api/sessions?timeout_minutes=30, and null leaves the path bare so the server
            // default applies.
            path += "?timeout_minutes=" + timeoutMinutes;
        }
        return httpHelper.post(path, null, Session.class);
    }

    /**
     * 获取会话信息。
     *
     * @param sessionId 会话 ID
     * @return 会话信息
     */
    public Session getSession(String sessionId) {
        return httpHelper.get("/api/sessions/" + sessionId, Session.class);
    }

    /**
     * 销毁会话。
     *
     * @param sessionId 会话 ID
     */
    public void destroySession(String sessionId) {
        httpHelper.delete("/api/sessions/" + sessionId, Void.class);
    }

    /**
     * 会话心跳保活。
     *
     * @param sessionId 会话 ID
     */
    public void heartbeat(String sessionId) {
        httpHelper.post("/api/sessions/" + sessionId + "/heartbeat", null, Void.class);
    }

    // ==================== 代码执行 ====================

    /**
     * 执行代码。
     *
     * @param sessionId 会话 ID
     * @param type      代码类型
     * @param code      代码内容
     * @return 执行结果
     */
    public ExecuteResult runCode(String sessionId, CodeType type, String code) {
        return runCode(sessionId, type, code, null);
    }

    /**
     * 执行代码（指定超时）。
     *
     * @param sessionId 会话 ID
     * @param type      代码类型
     * @param code      代码内容
     * @param timeout   执行超时（秒），null 使用服务端默认值
     * @return 执行结果
     */
    public ExecuteResult runCode(String sessionId, CodeType type, String code, Integer timeout) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", type.getValue());
        body.put("code", code);
        // Leaving timeout out of the body, rather than sending null, lets the server use its own
        // default; the code type is sent as type.getValue().
        if (timeout != null) {
            body.put("timeout", timeout);
        }
        return httpHelper.post("/api/sessions/" + sessionId + "/run-code", body, ExecuteResult.class);
    }

    /**
     * 执行 Shell 命令。
     *
     * @param sessionId 会话 ID
     * @param command   命令内容
     * @return 执行结果
     */
    public ExecuteResult runCommand(String sessionId, String command) {
        return runCommand(sessionId, command, null);
    }

    /**
     * 执行 Shell 命令（指定超时）。
     *
     * @param sessionId 会话 ID
     * @param command   命令内容
     * @param timeout   执行超时（秒），null 使用服务端默认值
     * @return 执行结果
     */
    public ExecuteResult runCommand(String sessionId, String command, Integer timeout) {
        Map<String, Object> body = new HashMap<>();
        body.put("command", command);
        if (timeout != null) {
            body.put("timeout", timeout);
        }
        return httpHelper.post("/api/sessions/" + sessionId + "/run-command", body, ExecuteResult.class);
    }

    // ==================== 文件操作 ====================

    /**
     * 上传文件（从 InputStream）。
     *
     * @param sessionId 会话 ID
     * @param path      容器内相对路径，如 "data/file.txt"
     * @param inputStream 文件输入流
     */
    public void upload(String sessionId, String path, InputStream inputStream) {
        // Validation runs before encoding so the rejection rules see the raw path.
        validatePath(path);
        String encodedPath = encodePath(path);
        // The upload's file name is the last '/'-separated segment: data/file.txt gives file.txt,
        // and a path without '/' is used whole.
        String fileName = path.contains("/")
                ? path.substring(path.lastIndexOf('/') + 1)
                : path;
        httpHelper.uploadFile(
                "/api/sessions/" + sessionId + "/files/" + encodedPath,
                fileName,
                inputStream,
                Void.class);
    }

    /**
     * 上传文件（从 File）。
     *
     * @param sessionId 会话 ID
     * @param path      容器内路径
     * @param file      本地文件
     * @throws FileNotFoundException 文件不存在
     */
    public void upload(String sessionId, String path, File file) throws FileNotFoundException {
        // The local file is opened here, so a missing file fails with FileNotFoundException before
        // any request is sent.
        upload(sessionId, path, new FileInputStream(file));
    }

    /**
     * 下载文件。
     *
     * @param sessionId 会话 ID
     * @param path      容器内路径
     * @return 文件输入流（调用方需关闭）
     */
    public InputStream download(String sessionId, String path) {
        validatePath(path);
        String encodedPath = encodePath(path);
        return httpHelper.downloadFile(
                "/api/sessions/" + sessionId + "/files/" + encodedPath);
    }

    /**
     * 删除文件。
     *
     * @param sessionId 会话 ID
     * @param path      容器内路径
     */
    public void delete(String sessionId, String path) {
        validatePath(path);
        String encodedPath = encodePath(path);
        httpHelper.delete(
                "/api/sessions/" + sessionId + "/files/" + encodedPath,
                Void.class);
    }

    /**
     * 列出工作目录文件。
     *
     * @param sessionId 会话 ID
     * @return 文件信息列表
     */
    public List<FileInfo> listFiles(String sessionId) {
        return listFiles(sessionId, "");
    }

    /**
     * 列出指定目录文件。
     *
     * @param sessionId 会话 ID
     * @param path      目录路径（相对于工作目录），空字符串表示工作目录
     * @return 文件信息列表
     */
    public List<FileInfo> listFiles(String sessionId, String path) {
        // An empty or null path means the working directory, so it skips validation, which would
        // reject it, and adds no query parameter.
        if (path != null && !path.isEmpty()) {
            validatePath(path);
        }

        String url = "/api/sessions/" + sessionId + "/files";
        if (path != null && !path.isEmpty()) {
            url += "?path=" + encodePath(path);
        }

        JsonNode response = httpHelper.get(url, JsonNode.class);

        List<FileInfo> files = new ArrayList<>();
        // A missing or non-array files field yields an empty list. Entries that cannot be mapped
        // to FileInfo are skipped, so the result can be shorter than the server's array.
        JsonNode filesNode = response.get("files");
        if (filesNode != null && filesNode.isArray()) {
            for (JsonNode node : filesNode) {
                try {
                    files.add(httpHelper.getObjectMapper().treeToValue(node, FileInfo.class));
                } catch (Exception ignored) {
                }
            }
        }
        return files;
    }

    /**
     * 下载文件（打包为 ZIP）。
     *
     * @param sessionId 会话 ID
     * @return ZIP 流（调用方需关闭）
     */
    public InputStream downloadArchive(String sessionId) {
        // Passing null asks for every file, by the contract of the two-argument overload.
        return downloadArchive(sessionId, null);
    }

    /**
     * 下载指定文件（打包为 ZIP）。
     *
     * @param sessionId 会话 ID
     * @param paths     要打包的文件路径列表，null 表示打包所有文件
     * @return ZIP 流（调用方需关闭）
     */
    public InputStream downloadArchive(String sessionId, List<String> paths) {
        // Every listed path is checked before any request is made; a null list is sent as it is
        // under the paths key.
        if (paths != null) {
            for (String path : paths) {
                validatePath(path);
            }
        }
        Map<String, Object> body = new HashMap<>();
        body.put("paths", paths);
        return httpHelper.postForStream(
                "/api/sessions/" + sessionId + "/files/archive", body);
    }

    /**
     * 下载执行结果中生成的文件（打包为 ZIP）。
     *
     * @param sessionId 会话 ID
     * @param result    执行结果
     * @return ZIP 流（调用方需关闭）
     */
    public InputStream downloadGeneratedFiles(String sessionId, ExecuteResult result) {
        List<GeneratedFileInfo> generatedFiles = result.getGeneratedFiles();
        // An execution with no generated files gives an empty list, which is sent as it is and
        // differs from the null that requests every file.
        List<String> paths = new ArrayList<>(generatedFiles.size());
        for (GeneratedFileInfo f : generatedFiles) {
            paths.add(f.getPath());
        }
        return downloadArchive(sessionId, paths);
    }

    // ==================== 内部方法 ====================

    /**
     * 校验文件路径，防止目录遍历。
     */
    private void validatePath(String path) {
        // Rejects a null or empty path, a leading slash or backslash, and any segment exactly
        // equal to '..' once backslashes become slashes. So a/../b and a\..\b fail, while a/..b
        // and a/b.. pass, because those segments are not exactly '..'.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Path must not be empty");
        }
        if (path.startsWith("/") || path.startsWith("\\")) {
            throw new IllegalArgumentException("Absolute path not allowed: " + path);
        }
        // 检查 .. 目录遍历
        String normalized = path.replace("\\", "/");
        String[] segments = normalized.split("/");
        for (String segment : segments) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Path traversal not allowed: " + path);
            }
        }
    }

    /**
     * URL 编码路径。
     */
    private String encodePath(String path) {
        try {
            // URLEncoder 会把 / 编码为 %2F，但沙盒路径配置需要 /；它把空格编码为 +，路径中须为 %20
            return URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback, which returns
            // the path unencoded, is reached only in theory.
            return path;
        }
    }

    @Override
    public void close() throws IOException {
        // Releases what the helper holds; try-with-resources calls this, as in the class example.
        httpHelper.close();
    }
}
