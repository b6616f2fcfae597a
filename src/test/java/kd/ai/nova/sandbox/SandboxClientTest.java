package kd.ai.nova.sandbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ai.nova.sandbox.exception.SandboxException;
import kd.ai.nova.sandbox.model.CodeType;
import kd.ai.nova.sandbox.model.ExecuteResult;
import kd.ai.nova.sandbox.model.FileInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.SandboxServer;

class SandboxClientTest {

    private static SandboxServer server;
    private static SandboxClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for a free port. The base URL ends in a slash here but not in the key test,
        // so both forms must work.
        server = SandboxServer.start(0, "test-key");
        client = new SandboxClient(server.baseUrl() + "/", "test-key");
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.stop();
    }

    @Test
    void sessionLifecycleEndsInUnknownSession() {
        String id = client.createSession(5).getSessionId();
        assertEquals(id, client.getSession(id).getSessionId());
        client.heartbeat(id);
        client.destroySession(id);
        // Once destroyed, the session is gone, and fetching it fails with status 404 and a
        // not-found message.
        SandboxException e = assertThrows(SandboxException.class, () -> client.getSession(id));
        assertEquals(404, e.getStatusCode());
        assertTrue(e.getMessage().contains("Session not found"));
    }

    @Test
    void runCodeReportsOutputFilesAndFailures() {
        String id = client.createSession().getSessionId();
        // The script writes out.txt and prints. The trim strips the newline that print adds, and
        // the written file must be listed as a generated file.
        ExecuteResult ok = client.runCode(id, CodeType.PYTHON, "open('out.txt', 'w').write('x')\nprint('hello')");
        assertTrue(ok.isSuccess());
        assertEquals("hello", ok.getStdout().trim());
        assertEquals("out.txt", ok.getGeneratedFiles().get(0).getPath());

        // A Python exception does not make the client throw: the result reports failure, the
        // traceback is in stderr, and no files count as generated.
        ExecuteResult bad = client.runCode(id, CodeType.PYTHON, "raise ValueError('boom')", 10);
        assertFalse(bad.isSuccess());
        assertTrue(bad.getStderr().contains("ValueError: boom"));
        assertTrue(bad.getGeneratedFiles().isEmpty());
        client.destroySession(id);
    }

    @Test
    void runCommandRunsInTheSessionDirectory() {
        String id = client.createSession().getSessionId();
        client.runCode(id, CodeType.PYTHON, "open('seen.txt', 'w').write('1')");
        // ls shows only seen.txt, which the earlier runCode wrote, so the command runs in the
        // code's working directory. The echo goes to stderr through >&2.
        ExecuteResult r = client.runCommand(id, "ls && echo done >&2", 20);
        assertTrue(r.isSuccess());
        assertEquals("seen.txt", r.getStdout().trim());
        assertEquals("done", r.getStderr().trim());
        client.destroySession(id);
    }

    @Test
    void uploadListDownloadDelete() throws Exception {
        String id = client.createSession().getSessionId();
        // A space and a plus sign in the name check that the path reaches the server unchanged,
        // since the two are easily confused in URL encoding.
        String path = "data/my file+1.csv";
        byte[] content = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
        client.upload(id, path, new ByteArrayInputStream(content));

        List<FileInfo> dir = client.listFiles(id);
        // The root listing shows data as a directory entry, and listing data gives the file under
        // its full session-relative path.
        assertEquals("data", dir.get(0).getPath());
        assertTrue(dir.get(0).isDirectory());
        assertEquals(path, client.listFiles(id, "data").get(0).getPath());
        try (InputStream in = client.download(id, path)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        client.delete(id, path);
        assertTrue(client.listFiles(id, "data").isEmpty());
        assertEquals(404, assertThrows(SandboxException.class, () -> client.download(id, path)).getStatusCode());
        // A path that climbs out with .. or starts at the root is refused with
        // IllegalArgumentException, not with a server status.
        assertThrows(IllegalArgumentException.class, () -> client.download(id, "data/../../etc/passwd"));
        assertThrows(IllegalArgumentException.class, () -> client.delete(id, "/etc/passwd"));
        client.destroySession(id);
    }

    @Test
    void archivesHoldAllOrOnlyGeneratedFiles() throws Exception {
        String id = client.createSession().getSessionId();
        client.upload(id, "in.csv", new ByteArrayInputStream("v\n1\n".getBytes(StandardCharsets.UTF_8)));
        ExecuteResult r = client.runCode(id, CodeType.PYTHON,
                "import os\nos.makedirs('out')\nopen('out/r.csv', 'w').write(open('in.csv').read() + '2\\n')");
        assertTrue(r.isSuccess(), r.getStderr());
        // The generated-files zip holds only the file the run wrote, and the full archive adds the
        // uploaded in.csv. Neither has a separate entry for the out folder.
        assertEquals(List.of("out/r.csv"), entries(client.downloadGeneratedFiles(id, r)));
        assertEquals(List.of("in.csv", "out/r.csv"), entries(client.downloadArchive(id)));
        client.destroySession(id);
    }

    @Test
    void wrongOrMissingApiKeyIsRefused() throws Exception {
        try (SandboxClient wrong = new SandboxClient(server.baseUrl(), "other-key");
             SandboxClient none = new SandboxClient(server.baseUrl())) {
            assertEquals(403, assertThrows(SandboxException.class, wrong::createSession).getStatusCode());
            assertEquals(401, assertThrows(SandboxException.class, none::createSession).getStatusCode());
        }
    }

    /**
     * Collects entry names and sorts them in natural order (the null comparator), so zip order
     * does not matter. Closing the ZipInputStream closes the given stream too.
     */
    private static List<String> entries(InputStream zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
