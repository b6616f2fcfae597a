/*
 * Runs Python through the local tool, via its JSON-argument callback and via executeCode. Blocked
 * code comes back as an error string, not an exception, while a failing or timed-out script throws
 * ToolExecutionException. Output past MAX_OUTPUT_LENGTH is cut and a note is appended.
 */
package kd.ai.nova.tools.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.exceptions.ToolExecutionException;

class PythonLocalToolTest {

    private final ToolCallback python = PythonLocalTool.createToolCallback();

    @Test
    void runsCodeThroughItsCallback() {
        assertEquals("python_tool", python.name());
        // The final newline from print is expected to be dropped.
        assertEquals("4\nhi", python.call("{\"code\":\"print(2 + 2)\\nprint('hi')\"}"));
    }

    @Test
    void blockedCodeIsRefusedAndAFailingScriptThrows() {
        assertTrue(python.call("{\"code\":\"import os\\nprint(os.getcwd())\"}")
                .startsWith("Error: Python code contains blocked dangerous pattern: import os"));
        // An import after a semicolon or in a list, file I/O, and a file module are refused too.
        for (String code : new String[] {"x = 1; import os", "import json, os", "print(open('notes.txt').read())",
                "from pathlib import Path"}) {
            assertTrue(new PythonLocalTool().executeCode(code, null).startsWith("Error: Python code contains blocked"), code);
        }

        ToolExecutionException e = assertThrows(ToolExecutionException.class, () -> python.call("{\"code\":\"1/0\"}"));
        assertTrue(e.getMessage().contains("ZeroDivisionError"), e.getMessage());
    }

    @Test
    void outputOverTheCapIsTruncated() {
        // The loop prints 1,500 lines of 1,001 characters (1,000 x plus a newline), 1,501,500 in
        // all. Exactly MAX_OUTPUT_LENGTH of them must remain, followed by the note.
        String result = new PythonLocalTool().executeCode("for i in range(1500): print('x'*1000)", null);
        String note = "\n... [output truncated, exceeded " + PythonLocalTool.MAX_OUTPUT_LENGTH + " characters]";
        assertEquals(PythonLocalTool.MAX_OUTPUT_LENGTH + note.length(), result.length());
        assertTrue(result.startsWith("x".repeat(1000) + "\nx") && result.endsWith("x" + note));
    }

    @Test
    void aNeverEndingScriptEndsAtTheTimeout() {
        // The outer 15-second limit aborts the test if the tool's one-second timeout never fires.
        ToolExecutionException e = assertTimeoutPreemptively(Duration.ofSeconds(15), () -> assertThrows(ToolExecutionException.class,
                () -> python.call("{\"code\":\"while True:\\n    pass\",\"timeout\":1}")));
        assertEquals("Execution timed out after 1 seconds", e.getMessage());
    }
}
