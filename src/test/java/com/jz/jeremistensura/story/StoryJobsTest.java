/*
 * Plays stories through console lines on one shared four-player server, in a fixed order where
 * each test builds on what earlier ones left. Kills and crafts complete stories, Bob's kills form
 * a Giant Story, opposed narrations start a conflict, and completed stories alter healing, death
 * and damage. Interference brings probability backlash, datapack stories reload, a story is
 * equipped from the menu, and a raised shield counts as protection. The static block opens the
 * Star Stream before any test runs.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Stories from the console: events move them, completed ones act, and the data reloads. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryJobsTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan");

    static {
        // tick 1210 runs past the 1200-tick (60 s) Paid Service countdown, so stories and
        // scenarios are live before the first kill.
        SERVER.run("/op Alice", "/jeremistensura admin startpaidservice", "tick 1210", "/tp Dan 500 64 500");
        // Far from the others, Dan's first kill clears Main Scenario #1 and narrates his Survivor story.
        slay("Dan", 1);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    private static String zombie() {
        // Summons a zombie from the console and returns its entity id as text, read from the
        // summon output; the assertion fails the test if the output carries no id.
        Matcher id = Pattern.compile("with id (\\d+)").matcher(SERVER.run("/summon minecraft:zombie"));
        assertTrue(id.find());
        return id.group(1);
    }

    /** Each kill is a story event; the first also clears Main Scenario #1, a scenario completion. */
    private static String slay(String name, int count) {
        // A base attack damage of 1000 makes each hit kill a fresh zombie, so every attack line
        // counts as one kill; tests that need exact damage lower it after calling this.
        SERVER.player(name).getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(SERVER.run(name + " attack " + zombie()));
        return out.toString();
    }

    @Test
    @Order(1)
    void killsAScenarioAndCraftsCompleteStoriesWithNarration() {
        // Three kills by Alice complete Survivor of the Scenario and First Blood, and the first of
        // these also starts its narration.
        String kills = slay("Alice", 3);
        assertTrue(kills.contains("[to Alice] [Story] Alice completed the Narrative Story 'Survivor of the Scenario'."));
        assertTrue(kills.contains("[to Alice] [Story] 'Survivor of the Scenario' has begun its storytelling!"));
        assertTrue(kills.contains("[to Alice] [Story] Alice completed the Historical Story 'First Blood'."));
        assertTrue(kills.contains("[to Alice] [Story] Title earned: Bloodied"));

        // Four paper crafts alone do not finish Master Craftsman; the added iron sword craft does,
        // which the completed flag in PlayerStoryData confirms.
        String crafts = SERVER.run("Alice craft minecraft:paper", "Alice craft minecraft:paper", "Alice craft minecraft:paper",
                "Alice craft minecraft:paper");
        assertFalse(crafts.contains("Master Craftsman"), "the iron sword is still missing");
        assertTrue(SERVER.run("Alice craft minecraft:iron_sword").contains("completed the Historical Story 'Master Craftsman'."));
        assertTrue(PlayerStoryData.get(SERVER.player("Alice")).isCompleted(id("master_craftsman")));
    }

    @Test
    @Order(2)
    void giantStoryFormsFromMembersStoriesAndReachesTheLastStage() {
        // Bob stands beside Alice, so he witnesses her stories and adds his own.
        String formed = slay("Bob", 3);
        assertTrue(formed.contains("[Giant Story] 'The Unbroken' has formed."), formed);
        GiantStoryChronicle chronicle = GiantStoryChronicle.get(SERVER.host.server);
        // The chronicle is kept per server and read through Bob; the test expects stage 4 and at
        // least two contributors.
        assertEquals(4, chronicle.stage(SERVER.player("Bob"), id("the_unbroken")));
        assertTrue(chronicle.contributors(SERVER.player("Bob"), id("the_unbroken")) >= 2);
        assertTrue(PlayerStoryData.get(SERVER.player("Bob")).isGiantAwakened(id("the_unbroken")));
    }

    @Test
    @Order(3)
    void opposedStoriesStartAConflictInPvp() {
        // Bob's narrated Giant Story (combat) opposes Dan's narrated Survivor of the Scenario (survival).
        SERVER.player("Bob").getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
        SERVER.player("Dan").getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
        SERVER.run("/tp Dan 0 64 0", "Bob attack Dan", "Dan attack Bob", "tick 60");
        // After 60 ticks (3 s) of fighting there is no conflict yet; one more hit and another 60
        // ticks pass the rule's combat time.
        assertFalse(StoryConflictManager.isActive(SERVER.player("Bob")), "not before the rule's combat time");
        String started = SERVER.run("Bob attack Dan", "tick 60");
        // The opening quote is typographic, so the check looks for the two story names separately;
        // the conflict must then be active for Dan as well.
        assertTrue(started.contains("[to Dan] The Story “") && started.contains("The Unbroken") && started.contains("Survivor of the Scenario"), started);
        assertTrue(StoryConflictManager.isActive(SERVER.player("Dan")));
    }

    @Test
    @Order(4)
    void completedStoriesChangeHealingDeathAndDamage() {
        // Narrated Survivor of the Scenario, at 0.6 weight: a kill heals 3% of max health, healing is +30%.
        SERVER.run("/damage Alice 10");
        float before = SERVER.player("Alice").getHealth();
        slay("Alice", 1);
        // With a max health of 20, 3% is 0.6, and +30% healing makes 0.6 × 1.3 = 0.78.
        assertEquals(before + 0.78F, SERVER.player("Alice").getHealth(), 0.01F);
        // It keeps Alice alive once, at a quarter of her health, and a death that did not happen costs no EP.
        EnergyHelper.setBaseMaxEP(SERVER.player("Alice"), 250_000);
        String first = SERVER.run("/damage Alice 100");
        assertFalse(first.contains("Alice died"), first);
        // A quarter of a max health of 20 is 5.
        assertEquals(5.0F, SERVER.player("Alice").getHealth(), 0.01F);
        assertEquals(250_000, EnergyHelper.getBaseMaxEP(SERVER.player("Alice")), 1e-6);
        // The save happens only once, so the same damage now kills her.
        assertTrue(SERVER.run("/damage Alice 100").contains("Alice died"));
        // Once that narration is over, a kill narrates First Blood: +50% damage x 0.6 (one fragment) x 0.8 (narration).
        SERVER.run("tick 600");
        assertTrue(slay("Alice", 1).contains("[to Alice] [Story] 'First Blood' has begun its storytelling!"));
        ServerPlayer alice = SERVER.player("Alice");
        // Set after slay, which raises damage to 1000 again; with 2 the hit deals 2 × (1 + 0.5 ×
        // 0.6 × 0.8) = 2.48, and a zombie's 20 health drops to 17.52.
        alice.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2);
        String target = zombie();
        SERVER.run("Alice attack " + target);
        assertEquals(17.52F, ((LivingEntity) alice.serverLevel().getEntity(Integer.parseInt(target))).getHealth(), 0.01F);
    }

    @Test
    @Order(5)
    void overwhelmingInterferenceInAScenarioBringsProbabilityBacklash() {
        SERVER.run("Alice: /jeremistensura admin scenario custom create f \"trial\" \"Trial\" survive 600 reward favor 1 time 900 fail death");
        // The offer id, eight hexadecimal digits in brackets, is read from the start output and
        // accepted as Cara, so she is in an active scenario when Alice hits her.
        Matcher offer = Pattern.compile("\\[([0-9a-f]{8})]").matcher(SERVER.run("Alice: /jeremistensura admin scenario custom start trial Cara"));
        assertTrue(offer.find());
        SERVER.run("Cara: /jeremistensura scenario accept " + offer.group(1), "/tensura edit awakening Alice constellation awakened true",
                "/tensura edit skill Alice learn jeremis_tensura:stab");
        ServerPlayer alice = SERVER.player("Alice");
        // Alice is constellation-awakened and knows Stab, and a damage of 1 lets her single hit
        // land without killing Cara.
        alice.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000_000);
        alice.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
        // Stage is checked at 0 first, so the rise to 2 or more comes from the one hit.
        assertEquals(0, ProbabilityLawManager.stage(alice));
        SERVER.run("Alice attack Cara");
        assertTrue(ProbabilityLawManager.stage(alice) >= 2);
        // One second (20 ticks) lets the backlash apply Weakness.
        SERVER.run("tick 20");
        assertTrue(alice.hasEffect(MobEffects.WEAKNESS));
        // At stage 3 and above her skills are sealed, Stab among them, until the lock ends.
        List<String> sealed = SERVER.shown("Alice", "Alice skill jeremis_tensura:stab press");
        assertTrue(sealed.get(0).startsWith("Probability backlash: stab is sealed for "), sealed.toString());
        // Only the seal message is shown, so the skill did not also act.
        assertEquals(1, sealed.size());
        // After 600 ticks the lock has ended, and Stab gives its normal line.
        SERVER.run("tick 600");
        assertEquals(List.of("You aim for the weak point."), SERVER.shown("Alice", "Alice skill jeremis_tensura:stab press"));
    }

    @Test
    @Order(6)
    void reloadReadsTheDataAgainAndDropsARemovedStory() throws Exception {
        // A story written into a world datapack appears after /reload and is gone once the file is
        // deleted and the data reloaded; First Blood, which this test did not write, stays
        // registered.
        Path file = SERVER.runDir.resolve("world/datapacks/extra/data/jeremis_tensura/stories/night_walker.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"name\": \"Night Walker\", \"grade\": \"historical\", \"categories\": [\"survival\"],"
                + " \"objectives\": [{\"key\": \"kills\", \"event\": \"entity_killed\", \"amount\": 1}]}");
        SERVER.run("/reload");
        assertEquals("Night Walker", StoryRegistry.get(id("night_walker")).orElseThrow().name());
        Files.delete(file);
        SERVER.run("/reload");
        assertTrue(StoryRegistry.get(id("night_walker")).isEmpty());
        assertTrue(StoryRegistry.get(id("first_blood")).isPresent());
    }

    /** The index of the row with this action in the menu open for the player. */
    private static int row(String name, String action) {
        // Maps the open TensuraListMenu's entries to their actions; indexOf gives -1 when no row
        // has the action, and the cast fails if another kind of menu is open.
        return ((TensuraListMenu) SERVER.player(name).containerMenu).entries().stream().map(TensuraListMenu.Entry::action).toList().indexOf(action);
    }

    @Test
    @Order(7)
    void storyControlEquipsAStoryFromTheTerminalAndItActsAtFullWeight() {
        SERVER.run("Bob: /jeremistensura");
        // Clicking the stories row of the hub lists Bob's stories, with the Giant Story first and
        // its chronicle stage as the detail.
        SERVER.run("Bob click " + row("Bob", "hub|stories"));
        assertEquals("Giant Story, chronicle stage: Recognized by the Star Stream.",
                ((TensuraListMenu) SERVER.player("Bob").containerMenu).entries().get(0).detail());
        assertTrue(slay("Cara", 3).contains("[to Cara] [Story] Cara completed the Historical Story 'First Blood'."));
        // With Story Control learned, Cara can open her own story menu and equip First Blood by
        // clicking its row.
        SERVER.run("/tensura edit skill Cara learn jeremis_tensura:story_control", "Cara: /jeremistensura");
        SERVER.run("Cara click " + row("Cara", "hub|stories"));
        List<String> shown = SERVER.shown("Cara", "Cara click " + row("Cara", "hub|story|jeremis_tensura:first_blood"));
        assertTrue(shown.contains("[Story] 'First Blood' equipped as your minor Story."), shown.toString());
        // Equipped, First Blood is not scaled by narration: +50% damage x 0.6 (one fragment).
        SERVER.player("Cara").getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2);
        String target = zombie();
        SERVER.run("Cara attack " + target);
        // 2 × (1 + 0.5 × 0.6) = 2.6 leaves the zombie at 20 − 2.6 = 17.4; with no 0.8 narration
        // factor, this is more damage than narrated First Blood's 2.48.
        assertEquals(17.4F, ((LivingEntity) SERVER.player("Cara").serverLevel().getEntity(Integer.parseInt(target))).getHealth(), 0.01F);
    }

    @Test
    @Order(8)
    void aShieldHeldUpBesideAnAttackedPlayerCountsAsProtectingThem() throws Exception {
        // Defines a test story that one player_protected event completes; the /reload below loads
        // it.
        Path file = SERVER.runDir.resolve("world/datapacks/extra/data/jeremis_tensura/stories/shield_bearer.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"name\": \"Shield Bearer\", \"grade\": \"historical\", \"categories\": [\"sacrifice\"],"
                + " \"objectives\": [{\"key\": \"guarded\", \"event\": \"player_protected\", \"amount\": 1}]}");
        // Alice, an operator, summons a zombie beside Bob and goes home; Cara stands four blocks from Bob.
        SERVER.run("/reload", "/tp Alice 1000 64 998", "Alice: /summon minecraft:zombie", "/tp Alice 0 64 0", "/tp Bob 1000 64 1000",
                "/tp Cara 1000 64 1004", "/give Cara minecraft:shield");
        // findSlotMatchingItem gives the shield's slot, which becomes Cara's selected slot so that
        // use acts with the shield.
        SERVER.run("Cara select " + SERVER.player("Cara").getInventory().findSlotMatchingItem(new ItemStack(Items.SHIELD)));
        assertFalse(SERVER.run("tick 40").contains("Shield Bearer"), "standing by is not protecting");
        // Using the shield, not merely holding it near Bob, completes Shield Bearer.
        assertTrue(SERVER.run("Cara use 40").contains("[to Cara] [Story] Cara completed the Historical Story 'Shield Bearer'."));
    }
}

