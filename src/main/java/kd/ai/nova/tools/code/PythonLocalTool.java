package kd.ai.nova.tools.code;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;
import kd.ai.nova.exceptions.NovaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python 本地代码执行工具
 * <p>
 * 使用 @Tool 和 @ToolParam 注解声明工具，通过 java.lang.ProcessBuilder 在本地执行 Python 代码。
 * 默认超时 30 秒，最大允许 120 秒。
 * 执行前会对代码进行安全校验，拦截危险模块和函数。
 * <p>
 * 使用方式：
 * <pre>
 * // 直接实例化使用
 * PythonLocalTool tool = new PythonLocalTool();
 * String result = tool.executeCode("print(1+1)", null);
 *
 * // 创建 ToolCallback 用于注册到 ToolManager
 * ToolCallback callback = PythonLocalTool.createToolCallback();
 * </pre>
 */
public class PythonLocalTool {
    private static final Logger log = LoggerFactory.getLogger(PythonLocalTool.class);


    /** Python 代码执行的默认超时时间（秒） */
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /** Python 代码执行的最大超时时间（秒） */
    public static final int MAX_TIMEOUT_SECONDS = 120;

    /** Python 代码的最大允许长度（字符数） */
    public static final int MAX_CODE_LENGTH = 500_000;

    /** Python 代码执行输出的最大长度（字符数） */
    public static final int MAX_OUTPUT_LENGTH = 1_048_576;

    /** 工具名称 */
    public static final String PYTHON_TOOL="python_tool";

    /**
     * An import statement up to the module name: at a line start or after ; or : (a statement on
     * the same line), and any name in a comma list, as in "import json, os".
     */
    private static final String IMPORT = "(?m)(?:^|[;:])\\s*(?:from\\s+|import\\s+(?:[\\w.]+(?:\\s+as\\s+\\w+)?\\s*,\\s*)*)";

    /** 拦截的危险模块和函数正则表达式模式 */
    private static final List<Pattern> BLOCKED_PATTERNS = Arrays.asList(
        // 操作系统交互模块（含文件读写模块）
        Pattern.compile(IMPORT + "(?:os|posix|nt|sys|subprocess|pty|shutil|signal|ctypes|importlib|runpy|builtins|code|codeop|compileall|__import__|platform|asyncio|io|codecs|pathlib|tempfile|glob|fileinput)\\b"),
        // 网络模块
        Pattern.compile(IMPORT + "(?:socket|http|urllib|ftplib|smtplib|poplib|imaplib|xmlrpc|socketserver|ssl|requests|aiohttp|httpx)\\b"),
        // 多线程/进程模块
        Pattern.compile(IMPORT + "(?:multiprocessing|threading|_thread|concurrent)\\b"),
        // 序列化/反序列化（反序列化可导致远程代码执行）
        Pattern.compile(IMPORT + "(?:pickle|shelve|marshal|copyreg)\\b"),
        // GUI 和浏览器模块
        Pattern.compile(IMPORT + "(?:webbrowser|antigravity|turtle|tkinter)\\b"),
        // 危险的内置函数调用（含文件读写的 open）
        Pattern.compile("\\b(?:exec|eval|compile|open|__import__|globals|locals|getattr|setattr|delattr)\\s*\\("),
        // 危险的双下划线属性访问（可用于沙箱逃逸）
        Pattern.compile("__(?:subclasses|bases|mro|class|builtins|globals|code|import)__")
    );

    private final int defaultTimeout;

    /**
     * 使用默认超时（30 秒）创建工具的构造函数。
     */
    public PythonLocalTool() {
        this(DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * 使用自定义默认超时创建工具的构造函数。
     *
     * @param defaultTimeout 默认超时时间（秒）
     */
    public PythonLocalTool(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * 在本地执行 Python 代码。
     * <p>
     * 执行前会校验代码安全性，拦截危险模块和函数。
     * 代码通过 java.lang.ProcessBuilder 执行，合并标准输出和错误输出。
     * 超过超时时间或进程非零退出时抛出执行错误，输出超长时截断。
     *
     * @param code Python 代码字符串
     * @param timeout 执行超时时间（秒，null 使用默认值）
     * @return 执行结果，或错误信息
     */
    @Tool(name=PYTHON_TOOL,
          description = "Executes Python code and returns the result.\n\n" +
              "Usage:\n" +
              "- The code parameter must be valid Python code\n" +
              "- The tool will execute the code and return the output\n" +
              "- If the code produces a result, it will be returned as a string\n" +
              "- Errors will be caught and returned as error messages\n" +
              "- The execution is sandboxed for security\n" +
              "- Dangerous modules (os, subprocess, socket, etc.) are blocked\n\n" +
              "Examples:\n" +
              "- python_tool(code=\"2 + 2\") returns \"4\"\n" +
              "- python_tool(code=\"'Hello, ' + 'World'\") returns \"Hello, World\"\n" +
              "- python_tool(code=\"[1, 2, 3][0]\") returns \"1\"")
    public String executeCode(
        @ToolParam(name = "code", description = "The Python code to execute",
            required = true) String code,
        @ToolParam(name = "timeout", description = "Execution timeout in seconds (default: 30, max: 120)",
            required = false) Integer timeout) {

        if (code == null || code.trim().isEmpty()) {
            return "Error: Python code cannot be empty";
        }

        // Check code length
        if (code.length() > MAX_CODE_LENGTH) {
            return "Error: Python code exceeds maximum allowed length of " + MAX_CODE_LENGTH + " characters";
        }

        // Check for blocked dangerous patterns
        String securityError = validateCodeSecurity(code);
        if (securityError != null) {
            return "Error: Python code contains blocked dangerous pattern: " + securityError;
        }

        int execTimeout = (timeout != null) ? Math.min(Math.max(timeout, 1), MAX_TIMEOUT_SECONDS) : defaultTimeout;
        File tempScript = null;
        Process started = null;
        try {

            log.info("\nPython executeCode , code length: {}", code.length());

            tempScript = Files.createTempFile("nova_script_", ".py").toFile();
            try (FileWriter writer = new FileWriter(tempScript)) {
                writer.write(code);
            }

            String os= System.getProperty("os.name").toLowerCase();
            String pythonCommand;
            if(os.contains("win")){
                pythonCommand = "python";
            }else{
                pythonCommand = "python3";
            }
            ProcessBuilder processBuilder = new ProcessBuilder(pythonCommand, "-u", tempScript.getAbsolutePath());

            // Merge stderr into stdout to capture all output.
            processBuilder.redirectErrorStream(true);
            processBuilder.environment().remove("PYTHONSTARTUP");
            processBuilder.environment().remove("PYTHONPATH");


            Process process = processBuilder.start();
            started = process;
            // The output is read to its end before waitFor, so a script still running at the timeout is killed here.
            CompletableFuture<Boolean> killer = CompletableFuture.supplyAsync(() -> process.isAlive() && process.destroyForcibly() != null,
                    CompletableFuture.delayedExecutor(execTimeout, TimeUnit.SECONDS));

            StringBuilder output = new StringBuilder();
            boolean outputTruncated = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Past the cap the output is still read, but dropped, so the script does not die on a closed pipe.
                    if (!outputTruncated) {
                        output.append(line).append("\n");
                        outputTruncated = output.length() > MAX_OUTPUT_LENGTH;
                    }
                }
            }
            if (outputTruncated) {
                output.setLength(MAX_OUTPUT_LENGTH);
            }

            boolean finished = process.waitFor(execTimeout, TimeUnit.SECONDS);
            if (!finished || !killer.cancel(false) && killer.join()) {
                process.destroyForcibly();
                throw new NovaException("Execution timed out after " + execTimeout + " seconds");
            }

            int exitCode = process.exitValue();
            if (exitCode != 0) {
                throw new NovaException("Python execution failed with error:\n" + output);
            }

            String res = output.toString().trim();
            if (outputTruncated) {
                res += "\n... [output truncated, exceeded " + MAX_OUTPUT_LENGTH + " characters]";
            }
            log.info("Python executeCode success, result length: {}", res.length());
            return res;

        } catch (IOException | InterruptedException e) {
            // A failed read or an interrupted wait leaves the script running, so it is ended here.
            if (started != null) {
                started.destroyForcibly();
            }
            throw new NovaException("Local execution failed: " + e.getMessage(), e);
        } finally {
            if(tempScript!=null && tempScript.exists() && !tempScript.delete())
                tempScript.deleteOnExit();
        }
    }

    /**
     * Validates the Python code for dangerous patterns.
     *
     * @param code the code to check
     * @return the blocked string if found, otherwise null
     */
    public static String validateCodeSecurity(String code) {
        for (Pattern pattern : BLOCKED_PATTERNS) {
            Matcher matcher = pattern.matcher(code);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return null;
    }

    /**
     * 创建可供 ToolManager 使用的 ToolCallback。
     * <p>
     * 使用 MethodToolCallbackProvider.builder().toolObjects(instance) 模式
     * 自动解析 @Tool 和 @ToolParam 注解以构建工具规格。
     *
     * @return PythonLocalTool 的 ToolCallback，注册到 ToolManager 使用
     */
    public static ToolCallback createToolCallback() {
        return createToolCallbacks(new PythonLocalTool()).get(0);
    }

    /**
     * 创建可供 ToolManager 使用的 ToolCallback。
     * <p>
     * description 参数当前被忽略，始终使用 @Tool 注解中的描述。
     *
     * @param description 工具描述（当前未使用）
     * @return PythonLocalTool 的 ToolCallback，注册到 ToolManager 使用
     */
    public static ToolCallback createToolCallback(String description) {
        return createToolCallback();
    }

    /**
     * 指定 PythonLocalTool 实例，创建 ToolCallback 列表。
     * <p>
     * 允许使用自定义配置的 PythonLocalTool 实例来创建对应的 ToolCallback。
     *
     * @param tool 要包装的 PythonLocalTool 实例
     * @return ToolCallback 列表
     */
    public static List<ToolCallback> createToolCallbacks(PythonLocalTool tool) {
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder()
            .toolObjects(tool)
            .build();
        return Arrays.asList(provider.getToolCallbacks());
    }
}
