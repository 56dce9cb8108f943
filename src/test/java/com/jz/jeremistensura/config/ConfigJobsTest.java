/*
 * Checks that the mod's config files are created with defaults, filled in, re-read and rewritten
 * on /reload and on the admin config reload, and that shop and custom-scenario commands save their
 * changes to disk. Each test edits files under the server's run directory, triggers a reload, and
 * then checks both the file text and static accessors such as StoryConfig, ScenarioShopItemRules
 * and HostingConfig. The tests share one server and its config files, so each one puts back any
 * switch it turns off.
 */
package com.jz.jeremistensura.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import net.minecraft.resources.ResourceLocation;

/** The config files: written at start and on reload, re-read, and edited by the shop and scenario commands. */
class ConfigJobsTest {
    /**
     * Only Alice is opped, because the admin and shop commands need permission.
     */
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    static {
        SERVER.run("/op Alice");
    }

    /**
     * Resolves a name against the server's config folder; names may include a subfolder such as
     * jeremistensura/.
     */
    private static Path config(String name) {
        return SERVER.runDir.resolve("config").resolve(name);
    }

    @Test
    void startAndReloadWriteTheirConfigsWithDefaultsThenReReadThem() throws IOException {
        // One file is deleted and the other cut down to a single key, so the reload must recreate
        // the first with defaults and fill in the missing keys of the second.
        Files.delete(config("jeremistensura/features.toml"));
        Files.writeString(config("jeremistensura/stories.toml"), "[stories]\nenabled = false\n");
        SERVER.run("/reload");
        assertTrue(Files.readString(config("jeremistensura/features.toml")).contains("world_scenarios = true"));
        String stories = Files.readString(config("jeremistensura/stories.toml"));
        // The user's enabled = false survives while the missing max_distance is written back with
        // its 64.0 default.
        assertTrue(stories.contains("enabled = false") && stories.contains("max_distance = 64.0"));
        assertFalse(StoryConfig.storiesEnabled());
        // With the file gone, the next reload rebuilds it, and the default turns stories back on.
        Files.delete(config("jeremistensura/stories.toml"));
        SERVER.run("/reload");
        assertTrue(StoryConfig.storiesEnabled());

        // Only the old defaults 300 and 2400 move to 600; a chosen 3000 stays.
        Path hosting = config("jeremis_tensura-hosting.toml");
        // The cooldown is edited straight in the file, and the admin reload then re-reads and
        // rewrites that file.
        Files.writeString(hosting, Files.readString(hosting).replace("automatic_cooldown_seconds = 600", "automatic_cooldown_seconds = 3000"));
        SERVER.run("Alice: /jeremistensura admin config reload");
        assertTrue(Files.readString(hosting).contains("automatic_cooldown_seconds = 3000"));
    }

    @Test
    void adminReloadAppliesAChangedFeatureSwitch() throws IOException {
        Path features = config("jeremistensura/features.toml");
        // The paid service and 1300 ticks are needed so that a global scenario could start once
        // the switch allows it.
        SERVER.run("Alice: /jeremistensura admin startpaidservice", "tick 1300");
        Files.writeString(features, Files.readString(features).replace("world_scenarios = true", "world_scenarios = false"));
        List<String> off = SERVER.shown("Alice", "Alice: /jeremistensura admin config reload",
                "Alice: /jeremistensura admin scenario global start s");
        // The first reply lists the reloaded files, beginning with the hosting file.
        assertTrue(off.get(0).startsWith("Reloaded jeremis_tensura-hosting.toml"), off.get(0));
        // With the switch off, the start command is refused by config rather than failing for
        // another reason.
        assertTrue(off.contains("World scenarios are disabled by server config."), off.toString());

        // The switch is put back on, so the scenario start succeeds and later tests find scenarios
        // enabled.
        Files.writeString(features, Files.readString(features).replace("world_scenarios = false", "world_scenarios = true"));
        List<String> on = SERVER.shown("Alice", "Alice: /jeremistensura admin config reload",
                "Alice: /jeremistensura admin scenario global start s");
        assertTrue(on.stream().anyMatch(l -> l.startsWith("World Scenario offering started")), on.toString());
    }

    @Test
    void shopRulesPersistAcrossReloadAndRefuseUnknownItems() throws IOException {
        ResourceLocation diamond = ResourceLocation.parse("minecraft:diamond");
        ResourceLocation emerald = ResourceLocation.parse("minecraft:emerald");
        // Each shop command is given one real item and one unknown item, and the reload then
        // rereads the rules from disk.
        List<String> shown = SERVER.shown("Alice",
                "Alice: /jeremistensura shop blacklist add minecraft:diamond",
                "Alice: /jeremistensura shop blacklist add minecraft:no_such_item",
                "Alice: /jeremistensura shop price minecraft:emerald coins 25",
                "Alice: /jeremistensura shop price minecraft:no_such_item coins 25",
                "Alice: /jeremistensura admin config reload");
        assertTrue(shown.contains("Unknown item ID: minecraft:no_such_item"), shown.toString());
        assertTrue(shown.contains("That item can't be sold in the Bag: minecraft:no_such_item"), shown.toString());
        String file = Files.readString(config(ScenarioShopItemRules.FILE_NAME));
        // Only the valid entries reach the file, as a TOML array for the blacklist and a keyed
        // float for the price.
        assertTrue(file.contains("blacklist = [\"minecraft:diamond\"]") && file.contains("\"minecraft:emerald\" = 25.0"), file);
        assertFalse(file.contains("no_such_item"));
        assertFalse(ScenarioShopItemRules.isAllowed(diamond));
        assertEquals(25.0D, ScenarioShopItemRules.price(emerald, "coins"));

        // After the removal, the shop reload rereads the file, which now holds an empty blacklist
        // array.
        SERVER.run("Alice: /jeremistensura shop blacklist remove minecraft:diamond", "Alice: /jeremistensura shop reload");
        assertTrue(ScenarioShopItemRules.isAllowed(diamond));
        assertTrue(Files.readString(config(ScenarioShopItemRules.FILE_NAME)).contains("blacklist = []"));
    }

    @Test
    void customScenariosRoundTripThroughTheHostingFile() {
        // In Java this is Back\slash "Q" Title; the command below escapes it once more inside its
        // quoted argument.
        String title = "Back\\slash \"Q\" Title";
        // Grade b, the id and the quoted title come first, then the objective type and its
        // numbers.
        List<String> created = SERVER.shown("Alice",
                "Alice: /jeremistensura admin scenario custom create b \"hunt_x\" \"Back\\\\slash \\\"Q\\\" Title\" kill_entities 5 10 50 3",
                "Alice: /jeremistensura admin scenario custom list");
        assertEquals("Saved scenario 'hunt_x' (" + title + ").", created.get(0));
        assertTrue(created.contains("- hunt_x"), created.toString());
        // Another save rewrites the file; two loads later the title is still the typed one.
        SERVER.run("Alice: /jeremistensura admin config reload",
                "Alice: /jeremistensura admin scenario custom create b \"hunt_y\" \"Other\" kill_entities 5 10 50 3",
                "Alice: /jeremistensura admin config reload");
        assertEquals(title, HostingConfig.customScenario("hunt_x").orElseThrow().title());

        // The second delete finds nothing, and the list keeps hunt_y.
        List<String> deleted = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario custom delete hunt_x",
                "Alice: /jeremistensura admin scenario custom delete hunt_x",
                "Alice: /jeremistensura admin scenario custom list");
        assertTrue(deleted.get(0).startsWith("Deleted saved scenario 'hunt_x'"), deleted.toString());
        assertEquals("No saved scenario matches 'hunt_x'.", deleted.get(1));
        assertFalse(deleted.contains("- hunt_x"));
        assertTrue(deleted.contains("- hunt_y"));
    }
}
