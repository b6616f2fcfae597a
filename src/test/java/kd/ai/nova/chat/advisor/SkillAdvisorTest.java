/*
 * Checks, in stream mode, that SkillAdvisor offers list_skill_files and read_skill_file for a
 * registered skill folder and that both tools run on real files. The prompt names both tools and
 * their arguments, and the answer joins their results.
 */
package kd.ai.nova.chat.advisor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SkillAdvisorTest extends StandInModelTest {

    @Test
    void theModelListsAndReadsTheSkillFolderInAStream(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("SKILL.md"), "Greet politely.");
        Files.createDirectory(dir.resolve("notes"));
        Files.writeString(dir.resolve("notes/tips.md"), "Smile.");
        SkillRegistry registry = new SkillRegistry().register(new SkillMetadata("greeting", "How to greet", dir.toString()));
        ChatClient client = ChatClient.builder(options()).defaultAdvisors(new SkillAdvisor(registry)).build();

        String answer = answer(client.request().user("Use list_skill_files then read_skill_file with "
                + "{\"skill_name\":\"greeting\",\"file_path\":\"notes/tips.md\",\"recursive\":true}"), true);
        // read_skill_file prefixes each line with its number, right-aligned and followed by a tab.
        assertTrue(answer.startsWith("Tool results: list_skill_files=") && answer.endsWith("; read_skill_file=     1\tSmile."), answer);
        String listing = answer.substring(answer.indexOf('=') + 1, answer.indexOf("; read_skill_file="));
        // The sizes are byte lengths: "Greet politely." has 15 bytes and "Smile." has 6. A set is
        // compared because the listing order is not asserted.
        assertEquals(Set.of("SKILL.md (15 B)", "notes/", "notes/tips.md (6 B)"), Set.of(listing.split("\n")));
    }
}
