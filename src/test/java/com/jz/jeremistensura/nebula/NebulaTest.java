/*
 * Tests Nebula groups on a three-player server: once the paid service is started, Alice creates
 * Stars and adds Bob, leaving Carol outside. Chat that begins with ! reaches only members, with a
 * [Nebula Stars] prefix, while a member's ordinary public chat carries a [Stars] tag and a
 * non-member's chat stays plain. The leader then sets a headquarters, which stops a non-member,
 * but not a member, from breaking blocks near it.
 */
package com.jz.jeremistensura.nebula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** A Nebula's private chat, its name on its members' public chat, and its headquarters' protection. */
class NebulaTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol");

    @Test
    void membersTalkPrivatelyCarryTheNameAndOnlyMembersBreakHeadquartersBlocks() {
        // The 1200 ticks, one minute at 20 per second, pass between starting the paid service and
        // the first Nebula command.
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1200",
                "Alice: /jeremistensura nebula create Stars", "Alice: /jeremistensura nebula add Bob");
        List<String> carol = SERVER.shown("Carol", "Alice: !secret plan");
        // Carol must see no line with the text at all, not just no line carrying the prefix.
        assertFalse(carol.stream().anyMatch(l -> l.contains("secret plan")));
        assertTrue(SERVER.shown("Bob", "Alice: !secret plan").contains("[Nebula Stars] Alice: secret plan"));
        assertTrue(SERVER.shown("Carol", "Alice: hello all").contains("<Alice> [Stars] hello all"));
        assertTrue(SERVER.shown("Carol", "Carol: hello").contains("<Carol> hello"));

        // Bob is a member but not the leader, so he is refused.
        assertTrue(SERVER.shown("Bob", "Bob: /jeremistensura nebula headquarters").contains("Only a Nebula's leader can set its headquarters."));
        SERVER.run("Alice: /jeremistensura nebula headquarters");
        ServerLevel level = SERVER.host.server.overworld();
        BlockPos near = SERVER.player("Alice").blockPosition().offset(3, 0, 0);
        // near is 3 blocks east of Alice and far is 43 blocks east; only far may be broken by
        // Carol, so the protected distance lies between the two.
        BlockPos far = near.offset(40, 0, 0);
        // Stone is placed at both spots so each break has a known block to remove.
        level.setBlockAndUpdate(near, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(far, Blocks.STONE.defaultBlockState());
        SERVER.run("Carol break " + near.getX() + " " + near.getY() + " " + near.getZ(),
                "Carol break " + far.getX() + " " + far.getY() + " " + far.getZ());
        assertTrue(level.getBlockState(near).is(Blocks.STONE));
        assertFalse(level.getBlockState(far).is(Blocks.STONE));
        SERVER.run("Bob break " + near.getX() + " " + near.getY() + " " + near.getZ());
        // Bob, a member, breaks the block that Carol could not.
        assertFalse(level.getBlockState(near).is(Blocks.STONE));
    }
}
