package kd.ai.nova.core.skills;

/**
 * A skill: its name, what it is for, and the directory holding its files.
 */
public class SkillMetadata {

    private final String name;
    private final String description;
    private final String skillPath;

    public SkillMetadata(String name, String description, String skillPath) {
        this.name = name;
        this.description = description;
        this.skillPath = skillPath;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The skill's root directory, absolute or relative to the working directory.
     */
    public String getSkillPath() {
        return skillPath;
    }
}
