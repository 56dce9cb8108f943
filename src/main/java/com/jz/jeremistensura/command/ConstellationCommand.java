/*
 * Registers the /jeremistensura command tree and implements its handlers. sponsor accept and
 * decline pass to NpcSponsorManager. The constellation subcommands act for the calling player.
 * admin probability, which needs permission level 2, reads or changes a player's Probability.
 * Handlers return 1 on success, or 0 after a red message. The death guard is an expiry game time
 * in the target's PlayerPersisted compound: protect writes it, consumeDeathGuard spends it, and
 * tick removes it once expired. persisted here returns the live compound, so writes need no save
 * call.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Player Constellation commands: sponsorship, a ten-minute guard against one death bought with
 * Probability, Narrative-grade unique skills for NPC Incarnations; NPC offers and Probability admin.
 */
@EventBusSubscriber(modid = "jeremis_tensura")
public final class ConstellationCommand {
    /**
     * This is the same key AvatarManager uses, so both read and write one compound per player.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Holds an absolute game time in ticks, not a remaining duration.
     */
    private static final String GUARD_UNTIL = "JeremisConstellationDeathGuardUntil";
    private static final double GUARD_COST = 1000.0D;
    /**
     * 12000 ticks are ten minutes at 20 ticks per second.
     */
    private static final long GUARD_TICKS = 12_000L;

    private ConstellationCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Player subcommands fetch the caller with getPlayerOrException, so run from the console
        // they fail with the standard player-required error. set only accepts amounts of 0 or
        // more, while add also takes negatives.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("sponsor")
                        .then(Commands.literal("accept").executes(ctx -> NpcSponsorManager.acceptOffer(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("decline").executes(ctx -> NpcSponsorManager.declineOffer(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("constellation")
                        .then(Commands.literal("sponsor").then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> sponsor(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("protect").then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> protect(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("incarnation").then(Commands.literal("npc").then(Commands.literal("bestow_unique")
                                .then(Commands.argument("npc", StringArgumentType.string()).then(Commands.argument("unique_id", ResourceLocationArgument.id())
                                        .executes(ctx -> bestowUnique(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "npc"),
                                                ResourceLocationArgument.getId(ctx, "unique_id")))))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("probability").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("get").executes(ctx -> probability(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "get", 0.0D)))
                                .then(Commands.literal("set").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(ctx -> probability(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "set",
                                                DoubleArgumentType.getDouble(ctx, "amount")))))
                                .then(Commands.literal("add").then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> probability(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "add",
                                                DoubleArgumentType.getDouble(ctx, "amount")))))))));
    }

    private static int sponsor(ServerPlayer constellation, ServerPlayer target) {
        if (!CosmicAwakeningManager.isConstellation(constellation)) {
            return fail(constellation, "Only an awakened Constellation can sponsor a player.");
        }
        if (target == constellation) {
            return fail(constellation, "A Constellation can't sponsor itself.");
        }
        // A target can have only one sponsor. The sponsor is stored and read through
        // RegressorCommand, and the message depends on whether the caller is already that sponsor.
        UUID current = RegressorCommand.sponsorOf(target);
        if (current != null) {
            return fail(constellation, current.equals(constellation.getUUID())
                    ? "You already sponsor " + target.getGameProfile().getName() + "."
                    : target.getGameProfile().getName() + " already has a Constellation sponsor.");
        }
        RegressorCommand.setSponsor(constellation, target);
        String name = CosmicAwakeningManager.modifier(constellation);
        constellation.sendSystemMessage(Component.literal("[Star Stream] You now sponsor " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The target sees the Constellation's modifier name, or the account name when the modifier
        // is null or blank.
        target.sendSystemMessage(Component.literal("[Star Stream] The Constellation '" + (name == null || name.isBlank()
                ? constellation.getGameProfile().getName() : name) + "' now sponsors you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int protect(ServerPlayer constellation, ServerPlayer target) {
        if (!RegressorCommand.isSponsorOf(constellation, target)) {
            return fail(constellation, "You don't sponsor " + target.getGameProfile().getName() + ".");
        }
        // The balance is checked before anything is deducted. For example, with 999 Probability
        // the command fails and nothing is taken.
        if (ConstellationData.probability(constellation) < GUARD_COST) {
            return fail(constellation, "A death guard costs " + (long) GUARD_COST + " Probability.");
        }
        ConstellationData.addProbabilityRaw(constellation, -GUARD_COST);
        // This overwrites any earlier guard, so buying again resets the ten minutes instead of
        // adding to them. For example, at game time 100000 the guard runs until 112000.
        persisted(target).putLong(GUARD_UNTIL, target.level().getGameTime() + GUARD_TICKS);
        constellation.sendSystemMessage(Component.literal("[Star Stream] Your Probability guards "
                + target.getGameProfile().getName() + " against one death for ten minutes.").withStyle(ChatFormatting.LIGHT_PURPLE));
        target.sendSystemMessage(Component.literal("[Star Stream] Your sponsor guards you against one death for ten minutes.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int bestowUnique(ServerPlayer constellation, String npcName, ResourceLocation skillId) {
        // Grades are compared by level, so Narrative and every grade whose level is higher pass.
        if (!CosmicAwakeningManager.isConstellation(constellation)
                || CosmicAwakeningManager.grade(constellation).level() < CosmicAwakeningManager.Grade.NARRATIVE.level()) {
            return fail(constellation, "Only a Narrative or Mythical-grade Constellation can bestow a unique skill.");
        }
        NpcIncarnationEntity npc = null;
        // Scans every loaded entity in every level. If several living Incarnations share the name,
        // ignoring case, the last one found is used.
        for (ServerLevel level : constellation.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof NpcIncarnationEntity found && found.isAlive() && found.incarnationName().equalsIgnoreCase(npcName)) npc = found;
            }
        }
        if (npc == null) return fail(constellation, "No NPC Incarnation is named " + npcName + ".");
        // A skill already bestowed is refused before grantBestowedUnique is tried. A false result
        // from the grant is reported as a skill the NPC can't learn.
        if (npc.hasBestowedUnique(skillId)) return fail(constellation, npc.incarnationName() + " was already bestowed " + skillId + ".");
        if (!npc.grantBestowedUnique(constellation, skillId)) return fail(constellation, npc.incarnationName() + " can't learn " + skillId + ".");
        constellation.sendSystemMessage(Component.literal("[Star Stream] You bestowed " + skillId + " on " + npc.incarnationName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int probability(CommandSourceStack source, ServerPlayer target, String operation, double amount) {
        // before is read first so that set can be applied as a delta. For example, setting 300 on
        // a balance of 1000 adds -700. The balance is read again afterwards, so the report shows
        // what was actually stored.
        double before = ConstellationData.probability(target);
        switch (operation) {
            case "set" -> ConstellationData.addProbabilityRaw(target, amount - before);
            case "add" -> ConstellationData.addProbabilityRaw(target, amount);
            default -> {
            }
        }
        double after = ConstellationData.probability(target);
        // The logging flag is true only for set and add, so changes are reported to other
        // operators and plain reads are not.
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " has " + Math.round(after)
                + " Probability" + (operation.equals("get") ? "." : " (previous " + Math.round(before) + ").")), !operation.equals("get"));
        return 1;
    }

    /** True when an active guard prevents the death. */
    public static boolean consumeDeathGuard(ServerPlayer player) {
        CompoundTag data = persisted(player);
        // The check is strictly less-than, so a guard still works on its exact expiry tick. An
        // expired guard is left in place for tick to remove and announce.
        if (!data.contains(GUARD_UNTIL) || data.getLong(GUARD_UNTIL) < player.level().getGameTime()) return false;
        data.remove(GUARD_UNTIL);
        // Heals to half of max health, but at least 1. For example, a max of 20 gives 10.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        player.sendSystemMessage(Component.literal("[Star Stream] Your sponsor's Probability turns death aside.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Once a second. */
    public static void tick(ServerPlayer player) {
        CompoundTag data = persisted(player);
        // Same expiry test as consumeDeathGuard, so a guard is either spent or lapses, never both.
        if (data.contains(GUARD_UNTIL) && data.getLong(GUARD_UNTIL) < player.level().getGameTime()) {
            data.remove(GUARD_UNTIL);
            player.sendSystemMessage(Component.literal("Your sponsor's death guard has lapsed.").withStyle(ChatFormatting.GRAY));
        }
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Attaches an empty compound on first use, so the returned tag is the live one and later
        // puts are kept.
        if (!root.contains(PLAYER_PERSISTED)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }
}
