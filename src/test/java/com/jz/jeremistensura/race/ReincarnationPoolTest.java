/*
 * Checks, on one started server, that the Reincarnation config's starting lists are seeded at
 * start and that an admin config reload removes a unique listed as disabled in features.toml while
 * keeping the other skills and not adding the entry race again.
 */
package com.jz.jeremistensura.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

/** ReincarnationPoolInjector: seeded at start, reconciled with the feature switches on admin config reload. */
class ReincarnationPoolTest {
    private static final TestServer SERVER = TestServer.start("Alice");

    @Test
    void startSeedsTheListsAndReloadDropsADisabledStarterUnique() throws Exception {
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        assertTrue(config.Skills.startingSkills.contains("jeremis_tensura:manslaughter"));
        assertEquals(1, Collections.frequency(config.Races.startingRaces, "jeremis_tensura:player"));

        Path features = SERVER.runDir.resolve("config/jeremistensura/features.toml");
        // The edit relies on features.toml holding the literal text disabled = []; if it does not,
        // replace changes nothing and the later assertFalse fails.
        Files.writeString(features, Files.readString(features)
                .replace("disabled = []", "disabled = [\"jeremis_tensura:manslaughter\"]"));
        SERVER.run("/jeremistensura admin config reload");
        // The config is fetched again after the reload instead of reading through the reference
        // taken before it.
        config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        assertFalse(config.Skills.startingSkills.contains("jeremis_tensura:manslaughter"));
        // Only the disabled entry goes: the reader skill from the same list stays.
        assertTrue(config.Skills.startingSkills.contains("jeremis_tensura:reader"));
        // The entry races are seeded once, not again on reload.
        assertEquals(1, Collections.frequency(config.Races.startingRaces, "jeremis_tensura:player"));
    }
}
