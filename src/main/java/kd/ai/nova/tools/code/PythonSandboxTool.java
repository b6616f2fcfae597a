/*
 * Runs caller-supplied Python in a short-lived remote sandbox session and turns every outcome into
 * one ProcessingResult, which is returned and never thrown. executeProcessing validates
 * result_type, code and output_file_type first and returns INVALID_ARGUMENT before any session
 * exists. Only then does it open a session, and every later step runs against that one session id,
 * which the finally block destroys whatever happened. The private helpers report problems by
 * throwing: IllegalArgumentException becomes INVALID_ARGUMENT, IllegalStateException becomes
 * EXECUTION_FAILED, and anything else becomes INTERNAL_ERROR. The static createToolCallbacks
 * methods expose an instance as tool callbacks, and the nested types carry the JSON shapes in and
 * out.
 */
package kd.ai.nova.tools.code;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;
import kd.ai.nova.sandbox.SandboxClient;
import kd.ai.nova.sandbox.model.CodeType;
import kd.ai.nova.sandbox.model.ExecuteResult;
import kd.ai.nova.sandbox.model.GeneratedFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python 文件处理沙箱工具
 * <p>
 * 该工具在单次调用中完成以下流程：
 * 1. 创建独立 sandbox session
 * 2. 可选上传输入文件
 * 3. 安装依赖
 * 4. 执行完整 Python 代码
 * 5. 根据 result_type 返回一个文件或一段文本
 * 6. 销毁 session
 * <p>
 * 前提是调用方已经编写了完整可执行的 Python 代码。
 */
public class PythonSandboxTool {
    private static final Logger logger = LoggerFactory.getLogger(PythonSandboxTool.class);

    /**
     * Fallback for runCode when the caller passes no timeout; the two shorter constructors store
     * it as defaultTimeout, while the four-argument constructor takes its own value.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;
    /**
     * Minutes passed to createSession by the two shorter constructors.
     */
    public static final int DEFAULT_SESSION_TIMEOUT_MINUTES = 30;
    public static final String SANDBOX_EXECUTE_PROCESSING = "sandbox_execute_processing";
    /**
     * Fixed limit for the pip install command, kept apart from the execution timeout, so the
     * caller's timeout argument never shortens or extends installation.
     */
    public static final int DEPENDENCY_INSTALL_TIMEOUT_SECONDS = 120;
    /**
     * The only two accepted result_type values after trimming and lowercasing; normalizeResultType
     * compares against these constants.
     */
    public static final String RESULT_TYPE_FILE = "file";
    public static final String RESULT_TYPE_TEXT = "text";
    /**
     * Compared with the decoded byte count, not the Base64 text, so the accepted Base64 string can
     * be about a third longer (50 MiB of bytes is roughly 70 million Base64 characters).
     */
    public static final int MAX_UPLOAD_SIZE_BYTES = 50 * 1024 * 1024;
    /**
     * Enforced while streaming in downloadOutputFile, so an oversize file is rejected once the
     * running total passes it rather than after it is fully read.
     */
    public static final int MAX_DOWNLOAD_SIZE_BYTES = 100 * 1024 * 1024;
    /**
     * Counted in Java chars (UTF-16 units), not in bytes.
     */
    public static final int MAX_CODE_LENGTH = 100_000;

    /**
     * Values written into ProcessingResult.errorCode; OUTPUT_NOT_FOUND and TEXT_OUTPUT_NOT_FOUND
     * are the file and text cases of a run that succeeded without the requested result.
     */
    public static final String ERROR_CODE_INVALID_ARGUMENT = "INVALID_ARGUMENT";
    public static final String ERROR_CODE_EXECUTION_FAILED = "EXECUTION_FAILED";
    public static final String ERROR_CODE_OUTPUT_NOT_FOUND = "OUTPUT_NOT_FOUND";
    public static final String ERROR_CODE_TEXT_OUTPUT_NOT_FOUND = "TEXT_OUTPUT_NOT_FOUND";
    public static final String ERROR_CODE_INTERNAL_ERROR = "INTERNAL_ERROR";


    /**
     * One client shared by all calls on this instance; each call still works in a session of its
     * own.
     */
    private final SandboxClient sandboxClient;
    private final int defaultTimeout;
    private final int sessionTimeoutMinutes;

    /**
     * Uses no API key, the 60-second execution default and the 30-minute session timeout.
     */
    public PythonSandboxTool(String sandboxUrl) {
        this(sandboxUrl, null, DEFAULT_TIMEOUT_SECONDS, DEFAULT_SESSION_TIMEOUT_MINUTES);
    }

    public PythonSandboxTool(String sandboxUrl, String apiKey) {
        this(sandboxUrl, apiKey, DEFAULT_TIMEOUT_SECONDS, DEFAULT_SESSION_TIMEOUT_MINUTES);
    }

    /**
     * Only sandboxUrl is validated; both timeouts are stored exactly as given.
     */
    public PythonSandboxTool(String sandboxUrl, String apiKey, int defaultTimeout, int sessionTimeoutMinutes) {
        if (sandboxUrl == null || sandboxUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("sandboxUrl cannot be null or empty");
        }
        // A null or empty apiKey selects the URL-only client constructor, so an empty string
        // behaves like no key at all.
        this.sandboxClient = (apiKey == null || apiKey.isEmpty())
                ? new SandboxClient(sandboxUrl)
                : new SandboxClient(sandboxUrl, apiKey);
        this.defaultTimeout = defaultTimeout;
        this.sessionTimeoutMinutes = sessionTimeoutMinutes;
        logger.info("PythonSandboxTool initialized with sandbox URL: {}", sandboxUrl);
    }

    /**
     * Checks run in the order result_type, code, output_file_type, so a call with several bad
     * arguments reports only the first. All three checks happen before createSession, so these
     * rejected calls never open a session. The file argument and the dependency names are checked
     * later, inside the try, after the session already exists.
     */
    @Tool(name = SANDBOX_EXECUTE_PROCESSING, description = "Execute complete Python processing code in an isolated sandbox session.\n\n"
            + "The tool accepts one optional input file, a required result type, complete runnable Python code, and an optional dependency list. "
            + "It creates a fresh sandbox session for this call, uploads the optional file, installs dependencies, executes the Python code, returns either one processed output file or one text result, and then destroys the session.\n\n"
            + "Rules:\n"
            + "- Use this tool only when you have complete runnable Python code\n"
            + "- result_type must be either file or text\n"
            + "- When result_type=file, code must generate exactly one final output file matching output_file_type\n"
            + "- When result_type=text, code must print the final text result to stdout\n"
            + "- file is optional when the code already contains all required input data")
    public ProcessingResult executeProcessing(
            @ToolParam(name = "file", description = "Optional input file object with name and Base64 content", required = false)
            InputFile file,

            @ToolParam(name = "result_type", description = "Required result type: file or text")
            String resultType,

            @ToolParam(name = "output_file_type", description = "Required target output file type when result_type=file", required = false)
            String outputFileType,

            @ToolParam(name = "code", description = "Required complete runnable code that reads input data and generates the final output")
            String pythonCode,

            @ToolParam(name = "dependencies", description = "Optional Python package list to install before execution", required = false)
            List<String> dependencies,

            @ToolParam(name = "timeout", description = "Execution timeout in seconds (default: 60)", required = false)
            Integer timeout) {

        String normalizedResultType = normalizeResultType(resultType);
        if (normalizedResultType == null) {
            return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT, "result_type must be either 'file' or 'text'");
        }

        if (pythonCode == null || pythonCode.trim().isEmpty()) {
            return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT, "code cannot be empty");
        }
        if (pythonCode.length() > MAX_CODE_LENGTH) {
            return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT,
                    "code length " + pythonCode.length() + " exceeds maximum allowed " + MAX_CODE_LENGTH + " characters");
        }

        // Stays null for text results; it is only read on the file path, which is reached after
        // the text branch has returned.
        String normalizedOutputType = null;
        // For file results the type is required, for text results it must be absent, and
        // whitespace alone counts as absent; e.g. result_type 'file' with output_file_type '.CSV'
        // normalizes to 'csv'.
        if (RESULT_TYPE_FILE.equals(normalizedResultType)) {
            normalizedOutputType = normalizeOutputType(outputFileType);
            if (normalizedOutputType == null) {
                return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT, "output_file_type cannot be empty when result_type is 'file'");
            }
        } else if (outputFileType != null && !outputFileType.trim().isEmpty()) {
            return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT, "output_file_type must be empty when result_type is 'text'");
        }

        // Declared outside the try so finally can see it; it stays null if createSession throws,
        // and then there is no session to destroy.
        String sessionId = null;
        try {
            sessionId = sandboxClient.createSession(sessionTimeoutMinutes).getSessionId();
            logger.info("Created sandbox session {}", sessionId);

            // Uploaded under its trimmed name before installation and execution, so the file
            // already exists when the code runs.
            if (file != null) {
                uploadInputFile(sessionId, file);
            }

            // Runs before execution; an invalid package name or a failed install throws, and the
            // Python code is then never run.
            installDependencies(sessionId, dependencies);

            // A caller timeout replaces the default as given; timeout=null on an instance built by
            // a short constructor runs with 60 seconds.
            int execTimeout = timeout != null ? timeout : defaultTimeout;
            ExecuteResult executeResult = sandboxClient.runCode(sessionId, CodeType.PYTHON, pythonCode, execTimeout);

            // A failed run reports EXECUTION_FAILED with a message built from stderr and stdout,
            // and no output lookup is attempted.
            if (!executeResult.isSuccess()) {
                return ProcessingResult.error(ERROR_CODE_EXECUTION_FAILED, buildExecutionError(executeResult));
            }

            // Text mode uses only trimmed stdout; any generated files are ignored.
            if (RESULT_TYPE_TEXT.equals(normalizedResultType)) {
                String outputText = extractOutputText(executeResult);
                if (outputText == null) {
                    return ProcessingResult.error(ERROR_CODE_TEXT_OUTPUT_NOT_FOUND, "No text output was produced for result_type 'text'");
                }
                return ProcessingResult.successWithText(outputText);
            }

            // The first generated file whose path ends in the requested extension is taken and
            // later matches are ignored, which is why the code must produce exactly one such file.
            GeneratedFileInfo outputFileInfo = findOutputFile(executeResult.getGeneratedFiles(), normalizedOutputType);
            if (outputFileInfo == null) {
                return ProcessingResult.error(ERROR_CODE_OUTPUT_NOT_FOUND, "No generated output file matched output_file_type '" + normalizedOutputType + "'");
            }

            // The download runs while the session still exists; finally destroys it only after
            // this returns or throws.
            byte[] bytes = downloadOutputFile(sessionId, outputFileInfo.getPath());
            OutputFile outputFile = new OutputFile();
            outputFile.setFileName(extractFileName(outputFileInfo.getPath()));
            outputFile.setFileType(normalizedOutputType);
            // Base64 grows the payload by a third, so a download at the 100 MiB limit becomes
            // roughly 140 million characters.
            outputFile.setContentBase64(Base64.getEncoder().encodeToString(bytes));
            return ProcessingResult.successWithFile(outputFile);

        } catch (IllegalArgumentException e) {
            logger.warn("Invalid argument during processing: {}", e.getMessage());
            return ProcessingResult.error(ERROR_CODE_INVALID_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            logger.warn("Execution failed: {}", e.getMessage());
            return ProcessingResult.error(ERROR_CODE_EXECUTION_FAILED, e.getMessage());
        } catch (Exception e) {
            logger.error("File processing execution failed", e);
            return ProcessingResult.error(ERROR_CODE_INTERNAL_ERROR, "Execution failed: " + e.getMessage());
        } finally {
            // Destroy failures are only logged, so they never replace the result already chosen.
            if (sessionId != null) {
                try {
                    sandboxClient.destroySession(sessionId);
                    logger.info("Destroyed sandbox session {}", sessionId);
                } catch (Exception e) {
                    logger.warn("Failed to destroy session {}: {}", sessionId, e.getMessage());
                }
            }
        }
    }

    /**
     * Checks run in the order name, content, decode, size, and each failure throws
     * IllegalArgumentException. Because this runs after the session is created, a rejected file
     * still creates and then destroys a session.
     */
    private void uploadInputFile(String sessionId, InputFile file) {
        if (file.getName() == null || file.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("file.name cannot be empty when file is provided");
        }

        String fileName = file.getName().trim();
        // Rejects names like '../x', 'dir/x', 'a\b' and '.env', so the upload is always a single
        // name with no leading dot.
        if (fileName.startsWith(".") || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("file.name must be a simple file name (no path separators, not starting with '.')");
        }

        if (file.getContentBase64() == null || file.getContentBase64().trim().isEmpty()) {
            throw new IllegalArgumentException("file.content_base64 cannot be empty when file is provided");
        }

        byte[] bytes;
        try {
            // The basic decoder rejects characters outside the standard alphabet, so line breaks
            // or URL-safe characters end up reported as invalid Base64.
            bytes = Base64.getDecoder().decode(file.getContentBase64());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("file.content_base64 is not valid Base64", e);
        }

        // Checked only after the whole string has been decoded into memory.
        if (bytes.length > MAX_UPLOAD_SIZE_BYTES) {
            throw new IllegalArgumentException("File size " + bytes.length + " bytes exceeds maximum allowed " + MAX_UPLOAD_SIZE_BYTES + " bytes");
        }

        sandboxClient.upload(sessionId, fileName, new ByteArrayInputStream(bytes));
        logger.info("Uploaded optional input file {} ({} bytes)", fileName, bytes.length);
    }

    /**
     * Every name is checked before anything is installed, so one bad entry stops the whole list;
     * the valid names then go into one pip command, so one failing package fails them all.
     */
    private void installDependencies(String sessionId, List<String> dependencies) {
        if (dependencies == null || dependencies.isEmpty()) {
            return;
        }

        for (String pkg : dependencies) {
            if (!isValidPackageName(pkg)) {
                throw new IllegalArgumentException("Invalid package name: " + pkg);
            }
        }

        // Every name matched the pattern, so the joined string holds only letters, digits, '.',
        // '_', '-' and the joining spaces; e.g. ["numpy", "pandas"] becomes 'numpy pandas'.
        String packages = String.join(" ", dependencies).trim();
        if (packages.isEmpty()) {
            return;
        }

        // pip's stderr becomes the IllegalStateException message, which executeProcessing reports
        // as EXECUTION_FAILED.
        ExecuteResult installResult = sandboxClient.runCommand(sessionId, "pip install " + packages, DEPENDENCY_INSTALL_TIMEOUT_SECONDS);
        if (!installResult.isSuccess()) {
            throw new IllegalStateException("Failed to install dependencies: " + installResult.getStderr());
        }
        logger.info("Installed dependencies {}", packages);
    }

    // Names must not start with '-' so they cannot be read as pip options
    private boolean isValidPackageName(String pkg) {
        // At least one character is required, so null and empty fail; pinned or ranged specs such
        // as 'pkg==x' or 'pkg>=x' and bracketed extras also fail because '=', '>' and '[' are
        // outside the allowed class.
        return pkg != null && pkg.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }

    /**
     * Matching ignores case; e.g. path 'out/Report.XLSX' matches type 'xlsx'. The leading dot in
     * the suffix keeps a name like 'data_csv' from matching 'csv', and null entries or null paths
     * are skipped.
     */
    private GeneratedFileInfo findOutputFile(List<GeneratedFileInfo> generatedFiles, String outputFileType) {
        if (generatedFiles == null || generatedFiles.isEmpty()) {
            return null;
        }

        String suffix = "." + outputFileType.toLowerCase(Locale.ROOT);
        for (GeneratedFileInfo generatedFile : generatedFiles) {
            if (generatedFile == null || generatedFile.getPath() == null) {
                continue;
            }
            if (generatedFile.getPath().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return generatedFile;
            }
        }
        return null;
    }

    /**
     * Whitespace-only stdout counts as no output, so a run that prints only blank lines gives
     * TEXT_OUTPUT_NOT_FOUND.
     */
    private String extractOutputText(ExecuteResult executeResult) {
        if (executeResult == null || executeResult.getStdout() == null) {
            return null;
        }
        String text = executeResult.getStdout().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Try-with-resources closes the sandbox stream on both the normal path and the size-limit
     * throw.
     */
    private byte[] downloadOutputFile(String sessionId, String path) throws IOException {
        try (InputStream inputStream = sandboxClient.download(sessionId, path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            long totalRead = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                totalRead += read;
                // Checked before writing, so the buffered bytes never pass the limit; a file of
                // exactly MAX_DOWNLOAD_SIZE_BYTES is still accepted.
                if (totalRead > MAX_DOWNLOAD_SIZE_BYTES) {
                    throw new IOException("Output file exceeds maximum allowed size: " + MAX_DOWNLOAD_SIZE_BYTES + " bytes");
                }
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Prefers stderr, adds stdout after a divider when both are non-blank, and uses a fixed
     * message when both are blank; e.g. stderr 'NameError' and stdout 'step 1' give
     * 'NameError\n--- stdout ---\nstep 1'.
     */
    private String buildExecutionError(ExecuteResult executeResult) {
        String stderr = executeResult.getStderr();
        String stdout = executeResult.getStdout();
        boolean hasStderr = stderr != null && !stderr.trim().isEmpty();
        boolean hasStdout = stdout != null && !stdout.trim().isEmpty();

        if (hasStderr && hasStdout) {
            return stderr.trim() + "\n--- stdout ---\n" + stdout.trim();
        }
        if (hasStderr) {
            return stderr.trim();
        }
        if (hasStdout) {
            return stdout.trim();
        }
        return "Python code execution failed";
    }

    /**
     * Strips one leading dot, so '.PDF' and 'pdf' both become 'pdf'; findOutputFile adds the dot
     * back when matching.
     */
    private String normalizeOutputType(String outputFileType) {
        if (outputFileType == null || outputFileType.trim().isEmpty()) {
            return null;
        }
        String normalized = outputFileType.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith(".") ? normalized.substring(1) : normalized;
    }

    /**
     * Returns null for anything except file or text after trimming and lowercasing, so ' TEXT ' is
     * accepted as 'text'.
     */
    private String normalizeResultType(String resultType) {
        if (resultType == null || resultType.trim().isEmpty()) {
            return null;
        }
        String normalized = resultType.trim().toLowerCase(Locale.ROOT);
        if (!RESULT_TYPE_FILE.equals(normalized) && !RESULT_TYPE_TEXT.equals(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Only '/' is treated as a separator; e.g. 'out/result.csv' gives 'result.csv', and a blank
     * path gives 'output'.
     */
    private String extractFileName(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "output";
        }
        int slashIndex = path.lastIndexOf('/');
        return slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
    }

    /**
     * Builds the tool without an API key and the default timeouts.
     */
    public static List<ToolCallback> createToolCallbacks(String sandboxUrl) {
        return createToolCallbacks(sandboxUrl, null);
    }

    public static List<ToolCallback> createToolCallbacks(String sandboxUrl, String apiKey) {
        PythonSandboxTool tool = new PythonSandboxTool(sandboxUrl, apiKey);
        return createToolCallbacks(tool);
    }

    /**
     * Passes the instance to the method tool callback provider; Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove entries.
     */
    public static List<ToolCallback> createToolCallbacks(PythonSandboxTool tool) {
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder()
                .toolObjects(tool)
                .build();
        return Arrays.asList(provider.getToolCallbacks());
    }

    /**
     * Incoming file argument with JSON keys name and content_base64; when the object is present
     * both must be non-blank.
     */
    public static final class InputFile {
        @JsonProperty("name")
        private String name;
        @JsonProperty("content_base64")
        private String contentBase64;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContentBase64() {
            return contentBase64;
        }

        public void setContentBase64(String contentBase64) {
            this.contentBase64 = contentBase64;
        }
    }

    /**
     * Outgoing file: fileType holds the normalized extension without a dot, and the content is the
     * Base64 of the downloaded bytes.
     */
    public static final class OutputFile {
        @JsonProperty("file_name")
        private String fileName;
        @JsonProperty("file_type")
        private String fileType;
        @JsonProperty("content_base64")
        private String contentBase64;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getContentBase64() {
            return contentBase64;
        }

        public void setContentBase64(String contentBase64) {
            this.contentBase64 = contentBase64;
        }
    }

    /**
     * Each factory sets exactly one payload (outputFile, outputText, or the error pair) and leaves
     * the others null; the error keys are camelCase while the payload keys are snake_case.
     */
    public static final class ProcessingResult {
        private boolean success;
        @JsonProperty("errorCode")
        private String errorCode;
        @JsonProperty("errorMessage")
        private String errorMessage;
        @JsonProperty("output_file")
        private OutputFile outputFile;
        @JsonProperty("output_text")
        private String outputText;

        public static ProcessingResult successWithFile(OutputFile outputFile) {
            ProcessingResult result = new ProcessingResult();
            result.success = true;
            result.outputFile = outputFile;
            return result;
        }

        public static ProcessingResult successWithText(String outputText) {
            ProcessingResult result = new ProcessingResult();
            result.success = true;
            result.outputText = outputText;
            return result;
        }

        /**
         * Used on every failure path, validation included, so callers must check success before
         * reading any payload.
         */
        public static ProcessingResult error(String errorCode, String errorMessage) {
            ProcessingResult result = new ProcessingResult();
            result.success = false;
            result.errorCode = errorCode;
            result.errorMessage = errorMessage;
            return result;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public OutputFile getOutputFile() {
            return outputFile;
        }

        public void setOutputFile(OutputFile outputFile) {
            this.outputFile = outputFile;
        }

        public String getOutputText() {
            return outputText;
        }

        public void setOutputText(String outputText) {
            this.outputText = outputText;
        }
    }
}
