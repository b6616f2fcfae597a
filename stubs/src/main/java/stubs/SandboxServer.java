/*
 * Stand-in for the code sandbox server that kd.ai.nova's SandboxClient talks to, which cannot be
 * had here. It does the work itself on this machine, with no isolation beyond a directory: each
 * session gets its own working directory under a temp dir; run-code runs python3 on the code and
 * run-command runs `sh -c`, both in that directory with their timeout, and report the files the run
 * created or changed; files are uploaded (multipart), downloaded, deleted, listed and zipped there,
 * and paths that leave the directory are refused. Errors are {"detail": ...} with their status.
 *
 * Start: java stubs.SandboxServer <port> [apiKey]   (binds 127.0.0.1; 0 = a free port), or in-process
 * SandboxServer.start(port, apiKeyOrNull) and stop() when done. With an API key, requests must carry
 * it in X-API-Key (401 when missing, 403 when wrong).
 */
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request passes through handle, which checks the X-API-Key header, hands the path to route,
 * and turns an ApiError into its status with a detail body and any other exception into a 500.
 * Sessions live only in an in-memory concurrent map keyed by a random hex id. An expired session
 * is dropped and its directory deleted lazily, when it is looked up or when a new session is
 * created, and each request that names a live session pushes its expiry forward. Runs in one
 * session are serialized by locking the Session object, and their generated_files are found by
 * comparing each regular file's size and modification time before and after the process. Uploads
 * are read whole into memory, capped at 200 MiB, and the first multipart part named file is
 * written to the resolved path.
 */
public final class SandboxServer implements AutoCloseable {

    private static final String PREFIX = "/api/sessions";
    private static final int DEFAULT_SESSION_MINUTES = 30;
    private static final int DEFAULT_RUN_SECONDS = 60;
    private static final long MAX_UPLOAD = 200L * 1024 * 1024;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path root;
    private final byte[] apiKey;

    private static final class Session {
        final String id;
        final Path base;
        final Path work;
        final int timeoutMinutes;
        final LocalDateTime createdAt = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        volatile long lastActive = System.currentTimeMillis();

        Session(String id, Path base, int timeoutMinutes) throws IOException {
            this.id = id;
            this.base = base;
            this.work = Files.createDirectories(base.resolve("work")).toRealPath();
            this.timeoutMinutes = timeoutMinutes;
        }

        boolean expired(long now) {
            return now - lastActive > timeoutMinutes * 60_000L;
        }
    }

    /** A reply other than 2xx, sent as {"detail": message}. */
    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private SandboxServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey == null || apiKey.isEmpty() ? null : apiKey.getBytes(StandardCharsets.UTF_8);
        this.root = Files.createTempDirectory("sandbox-server").toRealPath();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. A null or empty key admits anyone. */
    public static SandboxServer start(int port, String apiKeyOrNull) throws IOException {
        return new SandboxServer(port, apiKeyOrNull);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Stops serving and removes every session directory. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        sessions.clear();
        deleteTree(root);
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs.SandboxServer <port> [apiKey]");
            System.exit(2);
        }
        SandboxServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Sandbox stand-in listening on " + server.baseUrl());
    }

    // ==================== routing ====================

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            try {
                checkApiKey(ex);
                route(ex);
            } catch (ApiError e) {
                sendJson(ex, e.status, Map.of("detail", e.getMessage()));
            } catch (Exception e) {
                sendJson(ex, 500, Map.of("detail", String.valueOf(e)));
            }
        }
    }

    private void checkApiKey(HttpExchange ex) {
        if (apiKey == null) {
            return;
        }
        String given = ex.getRequestHeaders().getFirst("X-API-Key");
        if (given == null || given.isEmpty()) {
            throw new ApiError(401, "Missing API key");
        }
        if (!MessageDigest.isEqual(apiKey, given.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(403, "Invalid API key");
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        if (!raw.startsWith(PREFIX) || raw.length() > PREFIX.length() && raw.charAt(PREFIX.length()) != '/') {
            throw new ApiError(404, "Not Found");
        }
        String rest = raw.substring(PREFIX.length());
        if (rest.isEmpty() || rest.equals("/")) {
            requireMethod(method, "POST");
            createSession(ex);
            return;
        }
        int slash = rest.indexOf('/', 1);
        String id = decodeSegment(slash < 0 ? rest.substring(1) : rest.substring(1, slash));
        String sub = slash < 0 ? "" : rest.substring(slash);
        Session s = session(id);
        if (sub.isEmpty()) {
            if (method.equals("DELETE")) {
                sessions.remove(id);
                deleteTree(s.base);
                sendEmpty(ex);
            } else {
                requireMethod(method, "GET");
                sendJson(ex, 200, sessionJson(s));
            }
        } else if (sub.equals("/heartbeat")) {
            requireMethod(method, "POST");
            sendJson(ex, 200, sessionJson(s));
        } else if (sub.equals("/run-code") || sub.equals("/run-command")) {
            requireMethod(method, "POST");
            sendJson(ex, 200, run(s, readJson(ex), sub.equals("/run-code")));
        } else if (sub.equals("/files") || sub.equals("/files/")) {
            requireMethod(method, "GET");
            listFiles(ex, s);
        } else if (sub.equals("/files/archive") && method.equals("POST") && !isMultipart(ex)) {
            archive(ex, s, readJson(ex));
        } else if (sub.startsWith("/files/")) {
            Path file = resolve(s, decodeSegment(sub.substring("/files/".length())));
            switch (method) {
                case "POST" -> upload(ex, s, file);
                case "GET" -> download(ex, file);
                case "DELETE" -> {
                    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                        throw new ApiError(404, "File not found");
                    }
                    deleteTree(file);
                    sendEmpty(ex);
                }
                default -> throw new ApiError(405, "Method Not Allowed");
            }
        } else {
            throw new ApiError(404, "Not Found");
        }
        s.lastActive = System.currentTimeMillis();
    }

    private static void requireMethod(String method, String expected) {
        if (!method.equals(expected)) {
            throw new ApiError(405, "Method Not Allowed");
        }
    }

    // ==================== sessions ====================

    private void createSession(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(old -> {
            boolean gone = old.expired(now);
            if (gone) {
                deleteTree(old.base);
            }
            return gone;
        });
        int minutes = DEFAULT_SESSION_MINUTES;
        String given = query(ex).get("timeout_minutes");
        if (given != null) {
            minutes = parsePositive(given, "timeout_minutes");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session(id, root.resolve(id), minutes);
        sessions.put(id, s);
        sendJson(ex, 200, sessionJson(s));
    }

    private Session session(String id) {
        Session s = sessions.get(id);
        if (s != null && s.expired(System.currentTimeMillis())) {
            sessions.remove(id);
            deleteTree(s.base);
            s = null;
        }
        if (s == null) {
            throw new ApiError(404, "Session not found: " + id);
        }
        s.lastActive = System.currentTimeMillis();
        return s;
    }

    private static Map<String, Object> sessionJson(Session s) {
        DateTimeFormatter f = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("session_id", s.id);
        m.put("status", "active");
        m.put("timeout_minutes", s.timeoutMinutes);
        m.put("created_at", f.format(s.createdAt));
        return m;
    }

    // ==================== running ====================

    private Map<String, Object> run(Session s, JsonNode body, boolean code) throws Exception {
        int timeout = body.hasNonNull("timeout") ? body.get("timeout").asInt() : DEFAULT_RUN_SECONDS;
        if (timeout <= 0) {
            throw new ApiError(400, "timeout must be a positive number of seconds");
        }
        String field = code ? "code" : "command";
        if (!body.hasNonNull(field) || !body.get(field).isTextual()) {
            throw new ApiError(400, "'" + field + "' is required");
        }
        String text = body.get(field).asText();
        synchronized (s) {
            List<String> cmd;
            if (code) {
                String type = body.path("type").asText("python");
                if (!type.equals("python")) {
                    throw new ApiError(400, "Unsupported code type: " + type);
                }
                Path script = s.base.resolve("script.py");
                Files.writeString(script, text, StandardCharsets.UTF_8);
                cmd = List.of("python3", script.toString());
            } else {
                cmd = List.of("sh", "-c", text);
            }
            Map<Path, String> before = snapshot(s.work);
            Path out = s.base.resolve("stdout.txt");
            Path err = s.base.resolve("stderr.txt");
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(s.work.toFile())
                    .redirectOutput(out.toFile()).redirectError(err.toFile());
            pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
            pb.environment().put("PYTHONUNBUFFERED", "1");
            pb.environment().put("MPLBACKEND", "Agg");
            pb.environment().put("PIP_DISABLE_PIP_VERSION_CHECK", "1");
            Process p = pb.start();
            p.getOutputStream().close();
            boolean finished = p.waitFor(timeout, TimeUnit.SECONDS);
            if (!finished) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                p.waitFor();
            }
            String stdout = Files.readString(out, StandardCharsets.UTF_8);
            String stderr = Files.readString(err, StandardCharsets.UTF_8);
            if (!finished) {
                stderr += (stderr.isEmpty() || stderr.endsWith("\n") ? "" : "\n")
                        + "Execution timed out after " + timeout + " seconds";
            }
            Map<Path, String> after = snapshot(s.work);
            List<Map<String, Object>> generated = new ArrayList<>();
            for (Map.Entry<Path, String> e : after.entrySet()) {
                if (!e.getValue().equals(before.get(e.getKey()))) {
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("path", relative(s, e.getKey()));
                    f.put("size", Files.size(e.getKey()));
                    generated.add(f);
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", finished && p.exitValue() == 0);
            m.put("exit_code", finished ? p.exitValue() : -1);
            m.put("timed_out", !finished);
            m.put("stdout", stdout);
            m.put("stderr", stderr);
            m.put("output", stdout + stderr);
            m.put("generated_files", generated);
            return m;
        }
    }

    /** Regular files under dir (symlinks not followed), sorted, each with its size and mtime. */
    private static Map<Path, String> snapshot(Path dir) throws IOException {
        Map<Path, String> m = new LinkedHashMap<>();
        for (Path f : regularFiles(dir)) {
            m.put(f, Files.size(f) + "@" + Files.getLastModifiedTime(f, LinkOption.NOFOLLOW_LINKS).to(TimeUnit.NANOSECONDS));
        }
        return m;
    }

    private static List<Path> regularFiles(Path dir) throws IOException {
        if (Files.isRegularFile(dir, LinkOption.NOFOLLOW_LINKS)) {
            return List.of(dir);
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
        }
    }

    // ==================== files ====================

    /** The path inside the session directory, or 400 when it is empty, absolute or leaves it. */
    private static Path resolve(Session s, String rel) throws IOException {
        if (rel == null || rel.isEmpty() || rel.startsWith("/") || rel.startsWith("\\") || rel.indexOf('\0') >= 0) {
            throw new ApiError(400, "Invalid path: " + rel);
        }
        Path p = s.work.resolve(rel).normalize();
        if (!p.startsWith(s.work) || p.equals(s.work)) {
            throw new ApiError(400, "Path leaves the working directory: " + rel);
        }
        Path existing = p;
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        if (!existing.toRealPath().startsWith(s.work)) {
            throw new ApiError(400, "Path leaves the working directory: " + rel);
        }
        return p;
    }

    private static String relative(Session s, Path p) {
        return s.work.relativize(p).toString().replace('\\', '/');
    }

    private static void download(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new ApiError(404, "File not found");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(file, os);
        }
    }

    private void upload(HttpExchange ex, Session s, Path file) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!isMultipart(ex) || b < 0) {
            throw new ApiError(400, "Expected multipart/form-data with a 'file' part");
        }
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readNBytes((int) MAX_UPLOAD + 1);
        }
        if (body.length > MAX_UPLOAD) {
            throw new ApiError(413, "Upload too large");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headEnd, start);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + headEnd.length);
            if (end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*\\bname=\"?file\"?(;|\\s|$).*")) {
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ApiError(400, "Path is a directory");
                }
                Files.createDirectories(file.getParent());
                int from = headersEnd + headEnd.length;
                try (OutputStream os = Files.newOutputStream(file)) {
                    os.write(body, from, end - from);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("path", relative(s, file));
                m.put("size", end - from);
                sendJson(ex, 200, m);
                return;
            }
            pos = end + 2;
        }
        throw new ApiError(400, "Expected multipart/form-data with a 'file' part");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void listFiles(HttpExchange ex, Session s) throws IOException {
        String dirName = query(ex).get("path");
        Path dir = dirName == null || dirName.isEmpty() ? s.work : resolve(s, dirName);
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(404, "Directory not found: " + dirName);
        }
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(400, "Not a directory: " + dirName);
        }
        List<Map<String, Object>> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path p : list.sorted().toList()) {
                boolean isDir = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS);
                FileTime mtime = Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS);
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("name", p.getFileName().toString());
                f.put("path", relative(s, p));
                f.put("size", isDir ? 0 : Files.size(p));
                f.put("directory", isDir);
                f.put("modified_time", mtime.toString());
                files.add(f);
            }
        }
        sendJson(ex, 200, Map.of("files", files));
    }

    private static void archive(HttpExchange ex, Session s, JsonNode body) throws IOException {
        List<Path> files = new ArrayList<>();
        JsonNode paths = body.get("paths");
        if (paths == null || paths.isNull()) {
            files.addAll(regularFiles(s.work));
        } else if (!paths.isArray()) {
            throw new ApiError(400, "'paths' must be a list");
        } else {
            for (JsonNode p : paths) {
                Path f = resolve(s, p.asText());
                if (!Files.exists(f, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ApiError(404, "File not found: " + p.asText());
                }
                for (Path g : regularFiles(f)) {
                    if (!files.contains(g)) {
                        files.add(g);
                    }
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(relative(s, f)));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
    }

    // ==================== helpers ====================

    private static boolean isMultipart(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.toLowerCase().startsWith("multipart/form-data");
    }

    /** Percent-decodes a path segment, as an HTTP server does: a '+' there is a plus sign. */
    private static String decodeSegment(String raw) {
        return decode(raw.replace("+", "%2B"));
    }

    /** Form-decodes a query value (a space arrives as '+'). */
    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Bad encoding: " + raw);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static int parsePositive(String value, String name) {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(400, name + " must be a positive integer");
    }

    private JsonNode readJson(HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        if (bytes.length == 0) {
            return json.createObjectNode();
        }
        try {
            JsonNode node = json.readTree(bytes);
            if (node == null || !node.isObject()) {
                throw new ApiError(400, "Request body must be a JSON object");
            }
            return node;
        } catch (JsonProcessingException e) {
            throw new ApiError(400, "Invalid JSON: " + e.getOriginalMessage());
        }
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void sendEmpty(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(204, -1);
    }

    private static void deleteTree(Path p) {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(p)) {
            for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(f);
            }
        } catch (IOException ignored) {
        }
    }
}
