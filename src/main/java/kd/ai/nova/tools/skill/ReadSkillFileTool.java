/*
 * Lets a tool caller list and read files beneath a registered skill's directory, returning every
 * outcome as text (errors start with "Error:") instead of throwing. Both tool methods follow the
 * same path: look up the skill, take its root, pass the user path through sanitizeRelativePath,
 * resolve it against the root, then require isPathWithinDirectory to agree before any file access.
 * Listing walks the tree and formats sorted root-relative paths with sizes. Reading applies a size
 * cap and an extension-based binary check, then pages the lines in numbered form. Static factories
 * wrap a new instance in a MethodToolCallbackProvider to expose the annotated methods as
 * callbacks.
 */
package kd.ai.nova.tools.skill;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool for listing and reading files within a skill's directory.
 *
 * <p>This consolidated tool provides file system access to skills through two operations:
 * <ul>
 *   <li>{@code list_skill_files(skill_name, path, recursive)} - List files and directories within a skill</li>
 *   <li>{@code read_skill_file(skill_name, file_path, offset, limit)} - Read files with line numbers and pagination</li>
 * </ul>
 */
public class ReadSkillFileTool {

    /**
     * Static so that the static helper isPathWithinDirectory can log through it too.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReadSkillFileTool.class);


    /**
     * Name of the list_skill_files tool.
     */
    public static final String LIST_SKILL_FILEs = "list_skill_files";

    /**
     * Name of the read_skill_file tool.
     */
    public static final String READ_SKILL_FILE = "read_skill_file";

    /**
     * Binary file extensions that should not be read as text.
     */
    private static final Set<String> BINARY_EXTENSIONS = new HashSet<>(Arrays.asList(
            "bin", "exe", "dll", "so", "dylib", "class", "jar", "war",  // Executables and libraries
            "zip", "tar", "gz",                                          // Archives
            "jpg", "jpeg", "png", "gif", "bmp", "ico", "svg", "webp",   // Images
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",          // Documents
            "mp3", "mp4", "avi", "mov", "wav", "flv", "mkv",             // Media
            "db", "sqlite", "sqlite3"                                    // Databases
    ));

    /**
     * Maximum file size to read (1MB).
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    /**
     * Maximum number of characters per line before it is split into continuation lines.
     */
    private static final int MAX_LINE_LENGTH = 10000;

    /**
     * Width for line number formatting (right-aligned).
     */
    private static final int LINE_NUMBER_WIDTH = 6;

    /**
     * The skill registry containing registered skills.
     */
    private final SkillRegistry skillRegistry;

    /**
     * Creates a new ReadSkillFileTool with the given registry.
     *
     * @param skillRegistry the skill registry containing registered skills (must not be null)
     * @throws IllegalArgumentException if skillRegistry is null
     */
    public ReadSkillFileTool(SkillRegistry skillRegistry) {
        // Rejecting null here means every later skillRegistry.get call can rely on a non-null
        // registry.
        if (skillRegistry == null) {
            throw new IllegalArgumentException("SkillRegistry cannot be null");
        }
        this.skillRegistry = skillRegistry;
    }

    /**
     * Lists all files and directories within a skill's directory.
     * <p>
     * This is the {@code list_skill_files} tool implementation.
     * <p>
     * Usage:
     * <ul>
     *   <li>The skill_name parameter must match the skill's registered name</li>
     *   <li>The path parameter is optional and specifies a subdirectory (default: skill root)</li>
     *   <li>Set recursive=true to list all files recursively</li>
     * </ul>
     * <p>
     * Example:
     * <pre>{@code
     * list_skill_files(
     *   skill_name="pdf-extractor",
     *   path="templates",
     *   recursive=true
     * )
     * }</pre>
     *
     * @param skillName        the name of the skill whose files to list
     * @param path             optional subdirectory path relative to skill root (default: root)
     * @param recursive        whether to list files recursively (default: false)
     * @param toolContext      the tool context (unused)
     * @return a formatted list of files with their paths, or an error message
     */
    @Tool(
            name = LIST_SKILL_FILEs,
            description = "Lists all files and directories within a skill's directory.\n\n" +
                    "Usage:\n" +
                    "- The skill_name parameter must match the name of the skill as registered in the registry\n" +
                    "- The path parameter is optional and specifies a subdirectory within the skill (relative to skill root)\n" +
                    "- Set recursive=true to list files in all subdirectories\n" +
                    "- Results show relative paths from the skill root directory\n\n" +
                    "Example:\n" +
                    "- list_skill_files(skill_name=\"pdf-extractor\") - List files in skill root\n" +
                    "- list_skill_files(skill_name=\"pdf-extractor\", path=\"templates\") - List files in subdirectory\n" +
                    "- list_skill_files(skill_name=\"pdf-extractor\", recursive=true) - List all files recursively",
            builtIn = true
    )
    public String listSkillFiles(
            @ToolParam(
                    name = "skill_name",
                    description = "The name of the skill whose files to list",
                    required = true
            ) String skillName,

            @ToolParam(
                    name = "path",
                    description = "Optional subdirectory path relative to skill root (default: root directory)",
                    required = false
            ) String path,

            @ToolParam(
                    name = "recursive",
                    description = "Whether to list files recursively (default: false)",
                    required = false
            ) Boolean recursive,

            ToolContext toolContext) {

        // The whole body sits in the try, so an IOException from the directory walk or a runtime
        // error ends up as an "Error: ..." string. Paths.get throws InvalidPathException, which
        // extends IllegalArgumentException, so a malformed path is handled by the first catch and
        // logged at warn level.
        try {
            logger.info("Listing files for skill: {}, path: {}, recursive: {}", skillName, path, recursive);
            // Validate skill_name
            if (skillName == null || skillName.isEmpty()) {
                // An empty name is treated the same as a missing one.
                return "Error: skill_name is required";
            }

            // The lookup uses the name exactly as given; no trimming or case folding happens here.
            Optional<SkillMetadata> skillOpt = skillRegistry.get(skillName);

            if (!skillOpt.isPresent()) {
                return "Error: Skill '" + skillName + "' not found";
            }

            SkillMetadata skill = skillOpt.get();
            String skillPath = skill.getSkillPath();

            if (skillPath == null || skillPath.isEmpty()) {
                return "Error: Skill path is not available for skill '" + skillName + "'";
            }

            // The root is not normalized here; isPathWithinDirectory compares real paths, which
            // absorbs any "." segments or links in it.
            Path skillRootPath = Paths.get(skillPath);

            // Validate and sanitize path
            String relativePath = sanitizeRelativePath(path);
            // Null from the sanitizer means the path was rejected. A null or empty path comes back
            // as "", which resolves to the root itself, so omitting path lists the skill root.
            if (relativePath == null) {
                return "Error: Invalid path - path contains forbidden patterns";
            }

            Path targetPath = skillRootPath.resolve(relativePath);

            // Security: Validate path is within skill directory
            if (!isPathWithinDirectory(targetPath, skillRootPath)) {
                // Reached when the real path escapes the root.
                logger.warn("read skill targetPath:{}skillRootPath:{}", targetPath, skillRootPath);
                return "Error: Access denied - path is outside skill directory";
            }

            // Check if path exists and is a directory
            if (!Files.exists(targetPath, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(targetPath, LinkOption.NOFOLLOW_LINKS)) {
                // NOFOLLOW_LINKS makes a symbolic link to a directory fail here, even though the
                // containment check above followed it. The message echoes the caller's raw path,
                // or "/" when none was given.
                return "Error: Directory not found: " + (path != null ? path : "/");
            }

            // List files
            boolean isRecursive = recursive != null && recursive;
            // A null recursive counts as false, so only the immediate children are listed.
            List<FileInfo> fileInfos = listFilesRecursive(targetPath, skillRootPath, isRecursive);

            if (fileInfos.isEmpty()) {
                // Also returned when every entry was skipped as a link, as outside the root, or as
                // unreadable.
                return "Directory is empty";
            }

            return formatFileList(fileInfos);

        } catch (IllegalArgumentException e) {
            // Request validation error
            logger.warn("Invalid request for list_skill_files: {}", e.getMessage());
            // The message text comes straight from the exception, for example an
            // InvalidPathException from Paths.get.
            return "Error: " + e.getMessage();

        } catch (Exception e) {
            logger.error("Error listing skill files: {}", e.getMessage(), e);
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Reads the content of a file within a skill's directory.
     * <p>
     * This is the {@code read_skill_file} tool implementation.
     * <p>
     * Usage:
     * <ul>
     *   <li>The skill_name parameter must match the skill's registered name</li>
     *   <li>The file_path parameter is the relative path to the file within the skill directory</li>
     *   <li>Use offset and limit for pagination when reading large files</li>
     *   <li>Results are returned with line numbers (cat -n format)</li>
     * </ul>
     * <p>
     * Example:
     * <pre>{@code
     * read_skill_file(
     *   skill_name="pdf-extractor",
     *   file_path="templates/extract.py",
     *   offset=0,
     *   limit=100
     * )
     * }</pre>
     *
     * @param skillName  the name of the skill containing the file
     * @param filePath   the relative path to the file within the skill directory
     * @param offset     optional line offset to start reading from (default: 0)
     * @param limit      optional maximum number of lines to read (default: 500)
     * @param toolContext the tool context (unused)
     * @return the file content with line numbers, or an error message
     */
    @Tool(
            name = READ_SKILL_FILE,
            description = "Reads the content of a file within a skill's directory.\n\n" +
                    "Usage:\n" +
                    "- The skill_name parameter must match the name of the skill as registered in the registry\n" +
                    "- The file_path parameter is the relative path to the file within the skill directory\n" +
                    "- Use offset and limit for pagination when reading large files\n" +
                    "- Results are returned with line numbers (cat -n format)\n\n" +
                    "Example:\n" +
                    "- read_skill_file(skill_name=\"pdf-extractor\", file_path=\"templates/extract.py\")\n" +
                    "- read_skill_file(skill_name=\"pdf-extractor\", file_path=\"scripts/process.sh\", offset=0, limit=100)",
            builtIn = true
    )
    public String readSkillFile(
            @ToolParam(
                    name = "skill_name",
                    description = "The name of the skill containing the file",
                    required = true
            ) String skillName,

            @ToolParam(
                    name = "file_path",
                    description = "The relative path to the file within the skill directory",
                    required = true
            ) String filePath,

            @ToolParam(
                    name = "offset",
                    description = "Line offset to start reading from (default: 0)",
                    required = false
            ) Integer offset,

            @ToolParam(
                    name = "limit",
                    description = "Maximum number of lines to read (default: 500)",
                    required = false
            ) Integer limit,

            ToolContext toolContext) {
        // Logging happens before the try, so it runs even for requests that are rejected a few
        // lines later.
        logger.info("Reading file for skill: {}, path: {}, offset: {}, limit: {}", skillName, filePath, offset, limit);
        try {
            // Validate required parameters
            if (skillName == null || skillName.isEmpty()) {
                return "Error: skill_name is required";
            }
            if (filePath == null || filePath.isEmpty()) {
                // Unlike listing, an empty path is rejected here, so reading the root directory as
                // a file never reaches the sanitizer.
                return "Error: file_path is required";
            }
            Optional<SkillMetadata> skillOpt = skillRegistry.get(skillName);

            if (!skillOpt.isPresent()) {
                return "Error: Skill '" + skillName + "' not found";
            }

            SkillMetadata skill = skillOpt.get();
            String skillPath = skill.getSkillPath();

            if (skillPath == null || skillPath.isEmpty()) {
                return "Error: Skill path is not available for skill '" + skillName + "'";
            }

            Path skillRootPath = Paths.get(skillPath);

            // Validate and sanitize path
            String sanitizedPath = sanitizeRelativePath(filePath);
            // The rules match listing: absolute paths, drive letters, "~", ".." and "//" are
            // refused before any resolution.
            if (sanitizedPath == null) {
                return "Error: Invalid file_path - path contains forbidden patterns";
            }

            Path targetFile = skillRootPath.resolve(sanitizedPath);

            // Security: Validate path is within skill directory
            if (!isPathWithinDirectory(targetFile, skillRootPath)) {
                return "Error: Access denied - path is outside skill directory";
            }

            // Check if path exists and is a file
            if (!Files.exists(targetFile) || !Files.isRegularFile(targetFile, LinkOption.NOFOLLOW_LINKS)) {
                // Files.exists follows links but isRegularFile does not, so a symbolic link to a
                // regular file is reported as not found.
                return "Error: File not found: " + filePath;
            }

            // Check file size
            long fileSize = Files.size(targetFile);
            // The size check happens before readAllBytes, so an oversized file is never loaded.
            // For example, 1,048,577 bytes exceeds the cap, and both sizes then print through
            // formatSize as "1.0 MB".
            if (fileSize > MAX_FILE_SIZE) {
                return "Error: File is too large (" + formatSize(fileSize) + "). " +
                        "Maximum allowed size is " + formatSize(MAX_FILE_SIZE);
            }

            // Check if binary file
            if (isBinaryFile(targetFile)) {
                // The decision rests on the extension alone; the file's bytes are not inspected,
                // so a binary file without a listed extension is read as UTF-8 text.
                return "Error: Cannot read binary file: " + filePath;
            }

            // Read file content
            return readFileContent(targetFile, offset, limit);

        } catch (IllegalArgumentException e) {
            // Request validation error
            logger.warn("Invalid request for read_skill_file: {}", e.getMessage());
            // The message text comes from the exception itself.
            return "Error: " + e.getMessage();

        } catch (Exception e) {
            logger.error("Error reading skill file: {}", e.getMessage(), e);
            return "Error: " + e.getMessage();
        }
    }


    /**
     * FileInfo - Internal class for file metadata.
     */
    private static class FileInfo {
        /**
         * Holds the path relative to the skill root, with a trailing "/" for directories. Listing
         * always sets size to 0 for directories and leaves modifiedTime null.
         */
        final String path;
        final boolean isDirectory;
        final Long size;
        final String modifiedTime;

        FileInfo(String path, boolean isDirectory, Long size, String modifiedTime) {
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.modifiedTime = modifiedTime;
        }
    }

    /**
     * Lists files recursively with relative paths.
     * <p>
     * This method ensures that all discovered files remain within the skill's
     * directory boundary and skips symbolic links.
     * </p>
     *
     * @param dirPath        the directory to list
     * @param skillRootPath  the skill root directory for path calculation and validation
     * @param recursive      whether to list recursively
     * @return list of FileInfo objects with paths relative to skill root
     */
    private List<FileInfo> listFilesRecursive(Path dirPath, Path skillRootPath,
                                               boolean recursive) throws IOException {
        // Filled from inside the stream's forEach. Files.walk returns a sequential stream, so a
        // plain ArrayList is enough.
        List<FileInfo> results = new ArrayList<>();

        // Files.walk counts the start directory as depth 0, so a depth of 1 yields exactly the
        // direct children.
        int maxDepth = recursive ? Integer.MAX_VALUE : 1;

        // try-with-resources closes the open directory handles the walk holds, even if formatting
        // later fails.
        try (Stream<Path> paths = Files.walk(dirPath, maxDepth)) {
            // Drops the start directory itself, which the walk always emits first.
            paths.filter(p -> !p.equals(dirPath))
                    .forEach(p -> {
                        // The lambda cannot throw a checked IOException, so each entry's failure
                        // is caught here. That entry is silently left out, and the rest of the
                        // walk continues.
                        try {
                            // Skip symbolic links to prevent path traversal attacks
                            if (Files.isSymbolicLink(p)) {
                                // This checks the entry itself. Files.walk does not follow links
                                // by default, so a linked directory is neither listed nor
                                // descended into.
                                logger.warn("Skipping symbolic link: {}", p);
                                return;
                            }

                            // Security: Validate path is within skill directory
                            if (!isPathWithinDirectory(p, skillRootPath)) {
                                // Each entry is re-resolved to its real path, so the per-entry
                                // check costs a filesystem lookup for every file.
                                logger.warn("Skipping path outside skill directory: {}", p);
                                return;
                            }

                            // Calculate relative path from skill root, not from listed directory
                            String relativePath = skillRootPath.relativize(p).toString();
                            // Normalize path separators to forward slash for cross-platform consistency
                            relativePath = relativePath.replace('\\', '/');

                            BasicFileAttributes attrs = Files.readAttributes(p,
                                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

                            boolean isDirectory = attrs.isDirectory();
                            // A directory "templates" becomes "templates/" with size 0. A file
                            // keeps its byte size, which formatFileList shows in brackets.
                            results.add(new FileInfo(
                                    isDirectory ? relativePath + "/" : relativePath,
                                    isDirectory,
                                    isDirectory ? 0L : attrs.size(),
                                    null
                            ));
                        } catch (IOException e) {
                            // Skip files we can't read
                        }
                    });
        }

        // Sort by path
        results.sort((a, b) -> a.path.compareTo(b.path));

        // The list was sorted by plain String.compareTo. That order puts uppercase before
        // lowercase and puts "a.txt" before "a/", because '.' sorts below '/'. A directory always
        // comes right before its own contents.
        return results;
    }

    /**
     * Formats the file list for output.
     *
     * @param fileInfos the list of file information
     * @return formatted string
     */
    private String formatFileList(List<FileInfo> fileInfos) {
        StringBuilder sb = new StringBuilder();

        for (FileInfo info : fileInfos) {
            sb.append(info.path);
            // The size is never null for entries built by listFilesRecursive, so in practice only
            // the directory test decides. An entry prints as, for example, "templates/a.py (1.5
            // KB)".
            if (!info.isDirectory && info.size != null) {
                sb.append(" (").append(formatSize(info.size)).append(")");
            }
            sb.append("\n");
        }

        // Remove trailing newline
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            // Drops the final newline so the output has no trailing blank line.
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Formats a file size in bytes to a human-readable string.
     *
     * @param size the size in bytes
     * @return formatted size string (e.g., "1.5 KB")
     */
    private String formatSize(long size) {
        // Values below 1024 print as whole bytes, for example "1023 B". From 1024 up they print
        // with one decimal, so 1536 gives "1.5 KB" and 1,048,576 gives "1.0 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else {
            // Anything at 1 MiB or more is shown in MB; there is no larger unit.
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /**
     * Reads file content with line numbers and pagination.
     *
     * @param filePath the file to read
     * @param offset   line offset to start from
     * @param limit    maximum number of lines to read
     * @return formatted file content with line numbers
     */
    private String readFileContent(Path filePath, Integer offset, Integer limit) throws IOException {
        // Read all lines
        String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);

        // Check for empty file
        if (content.trim().isEmpty()) {
            // The content is trimmed first, so a file holding only blank lines, such as "\n\n",
            // also counts as empty and gets this message instead of numbered lines.
            return "System reminder: File exists but has empty contents";
        }

        // Split into lines, but don't include the trailing empty line if file ends with newline
        String[] lines = content.split("\n", -1);
        // The -1 limit keeps trailing empty strings, and then only the last one is dropped. So
        // "a\nb\n" becomes ["a","b"], while "a\n\n" becomes ["a",""] and keeps its blank second
        // line. Lines are split on "\n" only, so files with Windows line endings keep a '\r' at
        // the end of each line.
        if (lines.length > 0 && lines[lines.length - 1].isEmpty()) {
            lines = Arrays.copyOf(lines, lines.length - 1);
        }

        // Apply offset and limit
        int startIdx = offset != null ? offset : 0;
        int endIdx = Math.min(startIdx + (limit != null ? limit : 500), lines.length);

        // An offset equal to the line count is already out of range: on a 120-line file, offset
        // 120 returns this error. A limit of 0 passes this check and yields an empty result.
        if (startIdx >= lines.length) {
            return "Error: Line offset " + startIdx + " exceeds file length (" + lines.length + " lines)";
        }

        // Extract requested lines
        String[] selectedLines = Arrays.copyOfRange(lines, startIdx, endIdx);

        // Format with line numbers
        return formatContentWithLineNumbers(selectedLines, startIdx + 1);
    }

    /**
     * Formats content with line numbers in cat -n format.
     *
     * @param lines     the lines to format
     * @param startLine the starting line number (1-indexed)
     * @return formatted content with line numbers
     */
    private String formatContentWithLineNumbers(String[] lines, int startLine) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // startLine is one-based, so the displayed number is the array index plus one plus the
            // offset.
            int lineNum = i + startLine;

            if (line.length() <= MAX_LINE_LENGTH) {
                // The number is right-aligned in six columns, then a tab, matching the "cat -n"
                // layout. Numbers wider than six digits simply widen the column.
                result.append(String.format("%6d\t%s\n", lineNum, line));
            } else {
                // Split long lines into continuation lines with decimal suffixes
                int numChunks = (line.length() + MAX_LINE_LENGTH - 1) / MAX_LINE_LENGTH;
                for (int chunkIdx = 0; chunkIdx < numChunks; chunkIdx++) {
                    int start = chunkIdx * MAX_LINE_LENGTH;
                    int end = Math.min(start + MAX_LINE_LENGTH, line.length());
                    String chunk = line.substring(start, end);

                    if (chunkIdx == 0) {
                        result.append(String.format("%6d\t%s\n", lineNum, chunk));
                    } else {
                        // Format as "{lineNum}.{chunkIdx}" for continuation
                        String continuationMarker = lineNum + "." + chunkIdx;
                        result.append(String.format("%6s\t%s\n", continuationMarker, chunk));
                    }
                }
            }
        }

        // Remove trailing newline
        if (result.length() > 0 && result.charAt(result.length() - 1) == '\n') {
            // Removes the newline added after the last formatted line.
            result.setLength(result.length() - 1);
        }

        return result.toString();
    }

    /**
     * Sanitizes a relative path from user input.
     */
    public static String sanitizeRelativePath(String path) {
        // Null or empty means the skill root. Callers resolve "" against the root to get the root
        // itself.
        if (path == null || path.isEmpty()) {
            return "";
        }

        // Backslashes are turned into forward slashes first, so the checks below also catch
        // Windows-style input such as "..\\x". The returned string keeps the forward slashes.
        String normalized = path.replace('\\', '/');

        // Rejects absolute paths and anything beginning with a drive letter and a colon, such as
        // "C:/x" or "C:x".
        if (normalized.startsWith("/") || normalized.matches("^[a-zA-Z]:.*")) {
            return null;
        }

        if (normalized.startsWith("~")) {
            return null;
        }

        // This is a substring match, so a plain name like "a..b.txt" is rejected as well as a real
        // ".." segment. Empty segments such as "a//b" are refused too.
        if (normalized.contains("..") || normalized.contains("//")) {
            return null;
        }

        if (normalized.startsWith("./")) {
            // Only one leading "./" is removed, so "./" alone becomes "" (the root) and "././x"
            // becomes "./x".
            normalized = normalized.substring(2);
        }

        return normalized;
    }

    /**
     * Validates that a resolved path is within the allowed base directory.
     */
    public static boolean isPathWithinDirectory(Path resolvedPath, Path baseDir) {
        try {
            // A missing path is judged by its nearest existing ancestor, so it can be reported as
            // not found, while one beneath a link leading outside is still refused.
            if (!Files.exists(resolvedPath, LinkOption.NOFOLLOW_LINKS)) {
                return resolvedPath.getParent() != null && isPathWithinDirectory(resolvedPath.getParent(), baseDir);
            }
            // toRealPath resolves symbolic links.
            Path realResolved = resolvedPath.toRealPath();
            Path realBase = baseDir.toRealPath();
            // Path.startsWith compares whole name elements, so "/skills/abc" is not inside
            // "/skills/ab", even though the strings share a prefix.
            return realResolved.startsWith(realBase);
        } catch (IOException e) {
            logger.warn("isPathWithinDirectory error:", e);
            return false;  // Fail closed: treat as outside directory when path cannot be resolved
        } catch (Exception e) {
            logger.warn("isPathWithinDirectory error:", e);
            // Any other runtime failure during resolution also answers false, so this method never
            // throws.
            return false;
        }
    }

    /**
     * Checks if a file is binary based on its extension.
     */
    public static boolean isBinaryFile(Path filePath) {
        // Only the last name element is examined; the rest of the path does not affect the result.
        String fileName = filePath.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        // A leading dot (".gitignore") or a trailing dot ("file.") yields no extension, so such
        // files count as text. Only the last extension is used: "Image.PNG" gives "png" (binary),
        // and "archive.tar.gz" gives "gz".
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            String extension = fileName.substring(dotIndex + 1).toLowerCase();
            return BINARY_EXTENSIONS.contains(extension);
        }
        return false;
    }

    /**
     * Creates both list_skill_files and read_skill_file tool callbacks.
     *
     * @param skillRegistry the skill registry to use
     * @return list of tool callbacks for list_skill_files and read_skill_file
     */
    public static List<ToolCallback> createToolCallbacks(SkillRegistry skillRegistry) {
        // Builds a fresh tool instance around the given registry, so both returned callbacks share
        // that one instance.
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder()
                .toolObjects(new ReadSkillFileTool(skillRegistry))
                .build();
        // The order of the callbacks is whatever the provider returns; callers should match by
        // tool name, not by position.
        return Arrays.asList(provider.getToolCallbacks());
    }

    /**
     * Creates a list_skill_files tool callback using MethodToolCallbackProvider.
     *
     * @param skillRegistry the skill registry to use
     * @return the list_skill_files tool callback
     */
    public static ToolCallback createListSkillFilesToolCallback(SkillRegistry skillRegistry) {
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder()
                .toolObjects(new ReadSkillFileTool(skillRegistry))
                .build();
        for (ToolCallback callback : provider.getToolCallbacks()) {
            // Matches on the tool name from the @Tool annotation, which is the value of
            // LIST_SKILL_FILEs.
            if (LIST_SKILL_FILEs.equals(callback.getToolSpecification().name())) {
                return callback;
            }
        }
        // Reached only if the provider did not produce a callback with that name.
        throw new IllegalStateException("list_skill_files tool not found");
    }

    /**
     * Creates a read_skill_file tool callback using MethodToolCallbackProvider.
     *
     * @param skillRegistry the skill registry to use
     * @return the read_skill_file tool callback
     */
    public static ToolCallback createReadSkillFileToolCallback(SkillRegistry skillRegistry) {
        // Each factory call builds its own instance, so callbacks from separate calls do not share
        // a tool object.
        MethodToolCallbackProvider provider = MethodToolCallbackProvider.builder()
                .toolObjects(new ReadSkillFileTool(skillRegistry))
                .build();
        for (ToolCallback callback : provider.getToolCallbacks()) {
            if (READ_SKILL_FILE.equals(callback.getToolSpecification().name())) {
                return callback;
            }
        }
        // Reached only if no callback named read_skill_file came back from the provider.
        throw new IllegalStateException("read_skill_file tool not found");
    }
}
