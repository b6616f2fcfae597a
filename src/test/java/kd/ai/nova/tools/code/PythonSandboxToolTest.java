package kd.ai.nova.tools.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.nova.core.tool.ToolCallback;
import stubs.SandboxServer;

class PythonSandboxToolTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static SandboxServer server;
    private static ToolCallback tool;

    @BeforeAll
    static void start() throws Exception {
        server = SandboxServer.start(0, null);
        tool = PythonSandboxTool.createToolCallbacks(server.baseUrl()).get(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JsonNode call(ObjectNode arguments) throws Exception {
        return MAPPER.readTree(tool.call(arguments.toString()));
    }

    private static ObjectNode args(String resultType, String code) {
        return MAPPER.createObjectNode().put("result_type", resultType).put("code", code);
    }

    @Test
    void returnsTheTextTheCodePrints() throws Exception {
        assertEquals("sandbox_execute_processing", tool.name());
        JsonNode result = call(args("text", "print(sum(range(5)))"));

        assertTrue(result.get("success").asBoolean());
        assertEquals("10", result.get("output_text").asText());
    }

    @Test
    void turnsAnInputCsvIntoAProcessedCsv() throws Exception {
        String csv = "item,qty\napple,2\npear,3\n";
        ObjectNode arguments = args("file", "import csv, os\nos.makedirs('out')\n"
                + "rows = list(csv.DictReader(open('sales report.csv')))\n"
                + "with open('out/total.csv', 'w') as f:\n"
                + "    f.write('total\\n%d\\n' % sum(int(r['qty']) for r in rows))\n")
                .put("output_file_type", ".CSV");
        // The upload name has spaces around it, yet the script opens 'sales report.csv', so names
        // are expected to be trimmed.
        arguments.putObject("file").put("name", " sales report.csv ")
                .put("content_base64", Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8)));

        JsonNode result = call(arguments);

        assertTrue(result.get("success").asBoolean(), result.toString());
        // The quantities 2 and 3 sum to 5. The reported name drops the out/ folder, and .CSV comes
        // back as csv, lower case without the dot.
        assertEquals("total.csv", result.at("/output_file/file_name").asText());
        assertEquals("csv", result.at("/output_file/file_type").asText());
        assertEquals("total\n5\n", new String(Base64.getDecoder().decode(result.at("/output_file/content_base64").asText()), StandardCharsets.UTF_8));
    }

    @Test
    void reportsErrorCodesForBadArgumentsAndFailingCode() throws Exception {
        // table is not an accepted result_type. A file result with no output_file_type is invalid
        // too.
        assertEquals("INVALID_ARGUMENT", call(args("table", "print(1)")).get("errorCode").asText());
        assertEquals("INVALID_ARGUMENT", call(args("file", "print(1)")).get("errorCode").asText());
        ObjectNode pathName = args("text", "print(1)");
        // A file name that steps out with ../ is refused.
        pathName.putObject("file").put("name", "../x.csv").put("content_base64", "eA==");
        assertEquals("INVALID_ARGUMENT", call(pathName).get("errorCode").asText());

        JsonNode failed = call(args("text", "print('step 1')\nraise ValueError('bad row')"));
        assertFalse(failed.get("success").asBoolean());
        assertEquals("EXECUTION_FAILED", failed.get("errorCode").asText());
        // The message must hold stderr first, then a --- stdout --- line and what was printed
        // before the failure.
        assertTrue(failed.get("errorMessage").asText().contains("ValueError: bad row\n--- stdout ---\nstep 1"), failed.toString());
        // Asking for a file when none is written, or for text when nothing is printed, gives the
        // matching not-found code.
        assertEquals("OUTPUT_NOT_FOUND", call(args("file", "print(1)").put("output_file_type", "csv")).get("errorCode").asText());
        assertEquals("TEXT_OUTPUT_NOT_FOUND", call(args("text", "x = 1")).get("errorCode").asText());
    }
}
