/*
 * Keeps skills keyed by name in a sorted concurrent map. register rejects a skill without a name,
 * and list returns a copy in name order.
 */
package kd.ai.nova.core.skills.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.ai.nova.core.skills.SkillMetadata;

/**
 * The skills known by name; listed by name; registering a skill under a taken name replaces it.
 */
public class SkillRegistry {

    /**
     * Natural String order sorts list() by name; this map type rejects null keys, which register
     * and get guard against.
     */
    private final Map<String, SkillMetadata> skills = new ConcurrentSkipListMap<>();

    public SkillRegistry register(SkillMetadata skill) {
        if (skill == null || skill.getName() == null || skill.getName().isEmpty()) {
            throw new IllegalArgumentException("skill and its name cannot be null or empty");
        }
        skills.put(skill.getName(), skill);
        return this;
    }

    public Optional<SkillMetadata> get(String name) {
        // A null name returns empty instead of reaching the map.
        return name == null ? Optional.empty() : Optional.ofNullable(skills.get(name));
    }

    public List<SkillMetadata> list() {
        return new ArrayList<>(skills.values());
    }
}
