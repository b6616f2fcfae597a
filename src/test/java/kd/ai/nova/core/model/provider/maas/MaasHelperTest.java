/*
 * Checks MaasHelper.getMaasAuthToken: the same inputs give the same non-empty token, a different
 * instance id gives a different token, and an empty product code gives an empty string after
 * retries, which are counted from what is printed to System.err.
 */
package kd.ai.nova.core.model.provider.maas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MaasHelperTest {

    @Test
    void returnsTokenForCompleteProduct() {
        String token = MaasHelper.getMaasAuthToken("src", "P001", "inst-1", "sw-1", "{\"scene\":\"chat\"}");
        assertFalse(token.isEmpty());
        assertEquals(token, MaasHelper.getMaasAuthToken("src", "P001", "inst-1", "sw-1", "{\"scene\":\"chat\"}"));
        assertNotEquals(token, MaasHelper.getMaasAuthToken("src", "P001", "inst-2", "sw-1", "{\"scene\":\"chat\"}"));
    }

    @Test
    void retriesThreeTimesThenReturnsEmptyForMissingProductCode() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Sends System.err to a buffer for the call. The finally block restores the real stream
        // even if the call throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String token;
        try {
            token = MaasHelper.getMaasAuthToken("src", "", "inst-1", "sw-1", null);
        } finally {
            System.setErr(err);
        }
        assertEquals("", token);
        String text = log.toString(StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of matches. Four result lines and three retry lines means one first try plus
        // three retries.
        assertEquals(4, text.split("CBB request results", -1).length - 1);
        assertEquals(3, text.split("CBB createApp request retry", -1).length - 1);
    }
}
