/*
 * Registers the /jeremistensura nebula command tree with create, add and headquarters branches,
 * each running as the calling player and reading or changing the world's NebulaSavedData. Every
 * handler returns 1 on success and 0 after sending a red message through fail, so the command
 * result shows whether anything changed.
 */
package com.jz.jeremistensura.nebula;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Only the leader adds players; the headquarters is set where the leader stands. */
@EventBusSubscriber(modid = "jeremis_tensura")
public final class NebulaCommand {
    private NebulaCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The name argument is a single word, so a Nebula name never contains spaces;
        // getPlayerOrException makes each branch fail for sources that are not players, such as
        // the console.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("nebula")
                        .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> create(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("add").then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> add(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("headquarters").executes(ctx -> headquarters(ctx.getSource().getPlayerOrException())))));
    }

    private static int create(ServerPlayer player, String name) {
        NebulaSavedData data = NebulaSavedData.get(player.getServer());
        // Membership is checked before the name, and byName ignores case, so while a Nebula called
        // Alpha exists, a player with no Nebula cannot found alpha.
        if (data.membership(player.getUUID()) != null) return fail(player, "You already belong to a Nebula.");
        if (data.byName(name) != null) return fail(player, "A Nebula named " + name + " already exists.");
        data.create(name, player.getUUID());
        player.sendSystemMessage(Component.literal("You founded the Nebula " + name + ".").withStyle(ChatFormatting.DARK_PURPLE));
        return 1;
    }

    private static int add(ServerPlayer leader, ServerPlayer target) {
        NebulaSavedData data = NebulaSavedData.get(leader.getServer());
        Nebula nebula = data.membership(leader.getUUID());
        // The caller must be the recorded leader of their own Nebula; a plain member gets the same
        // message as a player with no Nebula.
        if (nebula == null || !nebula.leader().equals(leader.getUUID())) return fail(leader, "Only a Nebula's leader can add members.");
        // Any existing membership blocks the add, including the leader naming themselves, since
        // the leader is already a member.
        if (data.membership(target.getUUID()) != null) return fail(leader, target.getGameProfile().getName() + " already belongs to a Nebula.");
        data.addMember(nebula, target.getUUID());
        // The new member is added before tell runs, so the announcement reaches them as well as
        // every other online member.
        NebulaManager.tell(leader.getServer(), nebula, target.getGameProfile().getName() + " joined the Nebula " + nebula.name() + ".", ChatFormatting.DARK_PURPLE);
        return 1;
    }

    private static int headquarters(ServerPlayer player) {
        NebulaSavedData data = NebulaSavedData.get(player.getServer());
        Nebula nebula = data.membership(player.getUUID());
        if (nebula == null || !nebula.leader().equals(player.getUUID())) return fail(player, "Only a Nebula's leader can set its headquarters.");
        // Overwrites any earlier headquarters; the position is the block the leader stands in, and
        // the dimension is stored as its resource location string, which insideHeadquarters and
        // onRespawn compare as text.
        data.setHeadquarters(nebula, player.blockPosition(), player.level().dimension().location().toString());
        // The 16 in this message is written out by hand and has to match
        // NebulaManager.HEADQUARTERS_RADIUS.
        player.sendSystemMessage(Component.literal("The headquarters of " + nebula.name() + " now stand at "
                + player.blockPosition().toShortString() + ". Blocks within 16 are protected.").withStyle(ChatFormatting.DARK_PURPLE));
        return 1;
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
