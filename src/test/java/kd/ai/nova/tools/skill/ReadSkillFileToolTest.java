/*
 * Tests the tools that list and read files of a skill registered by name with its folder.
 * registry() builds, in a fresh temporary directory, SKILL.md and templates/extract.py, plus
 * secret.txt outside the folder linked from inside it. The tests check listing, numbered reading
 * with offset and limit, and refusal of paths or links leading outside.
 */
package kd.ai.nova.tools.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolContext;

class ReadSkillFileToolTest {

    @TempDir
    Path dir;

    private SkillRegistry registry() throws Exception {
        Path skill = Files.createDirectories(dir.resolve("pdf-extractor"));
        Files.writeString(skill.resolve("SKILL.md"), "# PDF extractor\n");
        Files.createDirectories(skill.resolve("templates"));
        Files.writeString(skill.resolve("templates/extract.py"), "import pdf\nprint('page')\n");
        Files.writeString(dir.resolve("secret.txt"), "top secret\n");
        // The link lies inside the skill folder but points to secret.txt outside it.
        Files.createSymbolicLink(skill.resolve("templates/link.txt"), dir.resolve("secret.txt"));
        return new SkillRegistry().register(new SkillMetadata("pdf-extractor", "Extracts PDF text", skill.toString()));
    }

    @Test
    void listsAndReadsFilesOfARegisteredSkill() throws Exception {
        ToolCallback list = ReadSkillFileTool.createListSkillFilesToolCallback(registry());
        ToolCallback read = ReadSkillFileTool.createReadSkillFileToolCallback(new SkillRegistry()
                .register(new SkillMetadata("pdf-extractor", "", dir.resolve("pdf-extractor").toString())));
        ToolContext context = new ToolContext(Map.of());

        assertTrue(list.getToolMetadata().builtIn());
        // "# PDF extractor\n" is 15 characters plus a newline, hence 16 B. Without recursive,
        // templates/ is shown but not its contents.
        assertEquals("SKILL.md (16 B)\ntemplates/", list.call("{\"skill_name\":\"pdf-extractor\"}", context).trim());
        assertTrue(list.call("{\"skill_name\":\"pdf-extractor\",\"recursive\":true}", context).contains("templates/extract.py"));
        // Offset 1 skips the first line and limit 1 keeps one, so the second line comes back
        // numbered 2, right-aligned in six columns and followed by a tab.
        assertEquals("     2\tprint('page')",
                read.call("{\"skill_name\":\"pdf-extractor\",\"file_path\":\"templates/extract.py\",\"offset\":1,\"limit\":1}", context).stripTrailing());
    }

    @Test
    void refusesPathsThatLeaveTheSkillFolder() throws Exception {
        ToolCallback read = ReadSkillFileTool.createReadSkillFileToolCallback(registry());

        // Leaving with .. and leaving through a link give different errors: an invalid path versus
        // access denied.
        assertTrue(read.call("{\"skill_name\":\"pdf-extractor\",\"file_path\":\"../secret.txt\"}", null).startsWith("Error: Invalid file_path"));
        assertTrue(read.call("{\"skill_name\":\"pdf-extractor\",\"file_path\":\"templates/link.txt\"}", null).startsWith("Error: Access denied"));
        assertEquals("Error: Skill 'other' not found", read.call("{\"skill_name\":\"other\",\"file_path\":\"SKILL.md\"}", null));
    }

    @Test
    void aMissingFileOrFolderIsNotFoundUnlessALinkLeadsOutside() throws Exception {
        SkillRegistry registry = registry();
        Files.createSymbolicLink(dir.resolve("pdf-extractor/out"), dir);
        ToolCallback read = ReadSkillFileTool.createReadSkillFileToolCallback(registry);

        assertEquals("Error: File not found: STEPS.md", read.call("{\"skill_name\":\"pdf-extractor\",\"file_path\":\"STEPS.md\"}", null));
        assertEquals("Error: Directory not found: docs",
                ReadSkillFileTool.createListSkillFilesToolCallback(registry).call("{\"skill_name\":\"pdf-extractor\",\"path\":\"docs\"}", null));
        // out links to the temp directory, so a missing file behind it is denied rather than
        // reported not found.
        assertTrue(read.call("{\"skill_name\":\"pdf-extractor\",\"file_path\":\"out/none.txt\"}", null).startsWith("Error: Access denied"));
    }
}
