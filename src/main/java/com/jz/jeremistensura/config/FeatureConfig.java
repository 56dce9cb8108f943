/*
 * Holds feature switches and a list of disabled skill ids, read from a features file in a
 * jeremistensura config subfolder. Each switch reads true when its key is missing or unreadable.
 * skillEnabled combines the custom_skills switch with the disabled list.
 */
package com.jz.jeremistensura.config;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class FeatureConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("features.toml"), FeatureConfig::defaultFile);

    private FeatureConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    private static boolean feature(String key) {
        // All switches share the features section and a true fallback.
        return FILE.bool("features", key, true);
    }

    public static boolean customSkillsEnabled() {
        return feature("custom_skills");
    }

    public static boolean dokkaebiEnabled() {
        return feature("dokkaebi");
    }

    public static boolean giantStoriesEnabled() {
        return feature("giant_stories");
    }

    public static boolean guidebookEnabled() {
        return feature("guidebook");
    }

    public static boolean npcIncarnationsEnabled() {
        return feature("npc_incarnations");
    }

    public static boolean personalScenariosEnabled() {
        return feature("personal_scenarios");
    }

    public static boolean worldScenariosEnabled() {
        return feature("world_scenarios");
    }

    public static boolean storyEffectsEnabled() {
        return feature("story_effects");
    }

    public static boolean storyTitlesEnabled() {
        return feature("story_titles");
    }

    public static boolean skillEnabled(ManasSkill skill) {
        // A null skill counts as disabled.
        return skill != null && skillEnabled(skill.getRegistryName());
    }

    public static boolean skillEnabled(ResourceLocation id) {
        if (id == null) {
            return false;
        }
        // Turning custom_skills off disables every skill in the jeremis_tensura namespace,
        // whatever the list holds.
        if (id.getNamespace().equals("jeremis_tensura") && !customSkillsEnabled()) {
            return false;
        }
        String key = id.toString().toLowerCase(Locale.ROOT);
        // Entries must match the whole id after trimming and lowercasing; for example, "
        // Jeremis_Tensura:Returner" disables jeremis_tensura:returner. The list is read again on
        // each call.
        return FILE.list("skills", "disabled", List.of()).stream()
                .noneMatch(entry -> entry.trim().toLowerCase(Locale.ROOT).equals(key));
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura feature switches
                # Reload while the server is running with: /jeremistensura admin config reload

                [features]
                custom_skills = true
                dokkaebi = true
                giant_stories = true
                guidebook = true
                npc_incarnations = true
                personal_scenarios = true
                world_scenarios = true
                story_effects = true
                story_titles = true

                [skills]
                # Skill ids turned off, for example ["jeremis_tensura:returner"]
                disabled = []
                """;
    }
}
