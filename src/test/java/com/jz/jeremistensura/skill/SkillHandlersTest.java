/*
 * Exercises several skill managers on one shared six-player server: tests grant skills with the
 * edit commands, drive presses, attacks, chat and ticks, then check the lines a player was shown
 * along with health, effects, positions, inventory and manager state. Players carry state from
 * test to test, so several tests first teleport their players to coordinates of their own.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;


import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The skill managers that the event handlers and admin commands reach. */
class SkillHandlersTest {
    static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve", "Fay");

    /**
     * Looks the id up only under the jeremis_tensura namespace, so path is a bare path such as
     * electrification.
     */
    static boolean knows(String player, String path) {
        return SkillAPI.getSkillsFrom(SERVER.player(player)).getSkill(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path)).isPresent();
    }

    @Test
    void disasterOfQuestionsTakesTheAnswerFromChat() {
        SERVER.run("/tensura edit skill Cara learn jeremis_tensura:disaster_of_questions", "/tp Cara -100 64 -100", "/tp Dan -100 64 -95");
        TensuraStorages.getExistenceFrom(SERVER.player("Cara")).setMagicule(100_000);
        for (boolean right : new boolean[] {true, false}) {
            String asked = String.join("\n", SERVER.shown("Dan", "Cara skill jeremis_tensura:disaster_of_questions press"));
            // The sum is rebuilt from the question Dan was shown: for what is 3 x 4 + 5? the
            // answer is 17, and the wrong reply would be 18.
            Matcher m = Pattern.compile("what is (\\d+) x (\\d+) \\+ (\\d+)\\?").matcher(asked);
            assertTrue(m.find(), asked);
            int answer = Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3));
            List<String> shown = SERVER.shown("Dan", "Dan: " + (right ? answer : answer + 1));
            assertEquals(right ? "Correct. The disaster passes you by." : "[Disaster of Questions] Wrong answer: it was " + answer
                    + ". The disaster falls on you.", shown.get(0));
            // A right answer leaves Dan at 20 health; a wrong one costs 5, leaving 15, and adds
            // Weakness.
            assertEquals(right ? 20F : 15F, SERVER.player("Dan").getHealth(), 0.01);
            assertEquals(!right, SERVER.player("Dan").hasEffect(MobEffects.WEAKNESS));
            SERVER.run("tick 420");
        }
    }

    @Test
    void equivalentExchangeTakesOnlyAsManyItemsAsTheMagiculesHaveRoomFor() {
        SERVER.run("/tensura edit skill Fay learn jeremis_tensura:equivalent_exchange", "/give Fay minecraft:dirt 10", "Fay select 1");
        EnergyHelper.setMaxMagicule(SERVER.player("Fay"), 1_000.0D);
        // A maximum of 1,000 with 750 held leaves room for 250; the expected line trades 3 dirt
        // for exactly those 250, so 7 of the 10 stay in hand.
        TensuraStorages.getExistenceFrom(SERVER.player("Fay")).setMagicule(750);
        assertEquals(List.of("Exchanged 3 minecraft:dirt for 250 magicules."),
                SERVER.shown("Fay", "Fay skill jeremis_tensura:equivalent_exchange press"));
        assertEquals(7, SERVER.player("Fay").getMainHandItem().getCount());
    }

    @Test
    void aSoulContractIsSealedOnlyByThePlayerItWasOfferedTo() {
        SERVER.run("/give Dan minecraft:writable_book", "Dan select 1", "Eve select 1", "Cara select 1");
        assertTrue(SERVER.shown("Eve", "Dan: connect Eve").contains("Dan offers you a soul contract. Hold it and say its first page to sign."));
        // copyAndClear empties Eve's slot and keeps the contract, whose first page is the phrase
        // to say; Cara gets the same book, so only the holder differs.
        ItemStack contract = SERVER.player("Eve").getInventory().getItem(1).copyAndClear();
        String page = contract.get(DataComponents.WRITABLE_BOOK_CONTENT).pages().get(0).raw();
        SERVER.player("Cara").getInventory().setItem(1, contract);
        // Cara holds the book and says the page, but the contract was offered to Eve, so nothing
        // is sealed; the book then goes back to Eve, who seals it.
        assertFalse(SERVER.shown("Cara", "Cara: " + page).contains("The contract is sealed."));
        SERVER.player("Eve").getInventory().setItem(1, SERVER.player("Cara").getInventory().getItem(1).copyAndClear());
        assertTrue(SERVER.shown("Eve", "Eve: " + page).contains("The contract is sealed."));
    }

    @Test
    void insideBarrierKeepsChatAndTeleportsInside() {
        // Alice is made op for the summon; Bob stands 3 blocks from her and Eve 30, and only Bob
        // hears her chat.
        SERVER.run("/op Alice", "/tensura edit skill Alice learn tensura:spatial_motion", "/tp Alice 500 64 500", "/tp Bob 503 64 500",
                "/tp Eve 530 64 500", "Alice: /summon jeremis_tensura:inside_barrier", "tick 20");
        assertTrue(SERVER.shown("Bob", "Alice: hello").contains("<Alice> hello"));
        assertTrue(SERVER.shown("Eve", "Alice: hello").isEmpty());
        // Inside the barrier the press is blocked and z stays at 500.5; at 600 the same press
        // moves her 10 blocks along z to 610.5.
        assertEquals(List.of("Spatial Motion was blocked."), SERVER.shown("Alice", "Alice skill tensura:spatial_motion press"));
        assertEquals(500.5, SERVER.player("Alice").getZ(), 0.01);
        assertEquals(List.of("That chat command cannot cross an Inside Barrier."), SERVER.shown("Alice", "Alice: /msg Eve hi"));
        SERVER.run("/tp Alice 600 64 600", "Alice skill tensura:spatial_motion press");
        assertEquals(610.5, SERVER.player("Alice").getZ(), 0.01);
    }

    @Test
    void judgementJudgesTheStrikerAndDodgesALethalBlow() {
        SERVER.run("/tensura edit skill Eve learn jeremis_tensura:judgement", "/tp Bob 200 64 200", "/tp Eve 200 64 201", "tick 1", "Bob attack Eve");
        ServerPlayer bob = SERVER.player("Bob");
        // Bob struck Eve, and from 10 health a heal of 4 ends at 12 instead of 14: only half of
        // the healing takes.
        bob.setHealth(10);
        bob.heal(4);
        assertEquals(12, bob.getHealth(), 0.01);
        // 100 damage would kill Eve; the dodge message, her survival and a count of one lethal
        // dodge show the blow missed.
        assertEquals(List.of("[Judgement] A perfect dodge: the lethal blow finds nothing. The Final Corridor opens."),
                SERVER.shown("Eve", "/damage Eve 100"));
        assertTrue(SERVER.player("Eve").isAlive());
        assertEquals(1, JudgementManager.lethalPerfectDodges(SERVER.player("Eve")));
    }

    @Test
    void electrificationTrainingTeachesTheSkillAfterTwentyHits() {
        SERVER.run("/tp Alice -300 64 -300", "/jeremistensura admin scenario training electrification start Alice");
        ServerPlayer alice = SERVER.player("Alice");
        // The trainer is taken as the first NpcIncarnationEntity within 8 blocks of Alice's box,
        // where the scenario start is expected to place it.
        NpcIncarnationEntity kyrgios = SERVER.host.server.overworld().getEntitiesOfClass(NpcIncarnationEntity.class,
                alice.getBoundingBox().inflate(8), e -> true).get(0);
        // Hits 1 to 19 here leave the skill unlearned; the twentieth, below, teaches it and
        // removes the trainer.
        for (int hit = 1; hit < 20; hit++) SERVER.run("Alice attack " + kyrgios.getId());
        assertFalse(knows("Alice", "electrification"));
        assertTrue(SERVER.shown("Alice", "Alice attack " + kyrgios.getId()).contains("Kyrgios nods. You learned Electrification."));
        assertTrue(knows("Alice", "electrification"));
        assertTrue(kyrgios.isRemoved());
    }

    @Test
    void oneForAllResetsRebuildTheRecord() {
        // Learning then forgetting One For All, with ticks after each, leaves Bob one legacy entry
        // for Cara, made op here, to clear.
        SERVER.run("/op Cara", "/tensura edit skill Bob learn jeremis_tensura:one_for_all", "tick 20",
                "/tensura edit skill Bob forget jeremis_tensura:one_for_all", "tick 20");
        assertEquals(List.of("Cleared 1 One For All legacy entries of Bob."),
                SERVER.shown("Cara", "Cara: /jeremistensura admin oneforall reset_legacy Bob"));
        assertTrue(SERVER.shown("Bob", "/tensura edit skill Bob learn jeremis_tensura:one_for_all", "tick 20")
                .contains("One For All stirs within you: generation 1."));
        SERVER.run("Cara: /jeremistensura admin oneforall reset_status Bob");
        assertTrue(SERVER.shown("Bob", "tick 20").contains("One For All stirs within you: generation 1."));
    }

    @Test
    void dawnOfCreationDescendsOnlyWithAuthorityAndConfirmation() {
        SERVER.run("/tp Dan 400 64 400", "/tp Eve 400 64 401");
        SERVER.player("Dan").setHealth(20);
        // Before Dan has the skill, confirm must still give him some reply; only that the reply is
        // not empty is checked.
        assertFalse(SERVER.shown("Dan", "Dan: /jeremistensura dawn descend confirm").isEmpty());
        SERVER.run("/tensura edit skill Dan learn jeremis_tensura:dawn_of_creation", "tick 20", "Eve attack Dan");
        assertEquals(SERVER.player("Dan").getMaxHealth(), SERVER.player("Dan").getHealth(), 0.01);
        // The first step only warns and names the confirm command; confirm is also announced to
        // Eve, after which her attack does hurt Dan.
        assertEquals(List.of("Descending gives up the Dawn of Creation for good. Run /jeremistensura dawn descend confirm to go on."),
                SERVER.shown("Dan", "Dan: /jeremistensura dawn descend now"));
        assertTrue(SERVER.shown("Eve", "Dan: /jeremistensura dawn descend confirm").contains("Dan has descended. The Dawn of Creation is over."));
        SERVER.run("tick 20", "Eve attack Dan");
        assertTrue(SERVER.player("Dan").getHealth() < SERVER.player("Dan").getMaxHealth());
    }
}
