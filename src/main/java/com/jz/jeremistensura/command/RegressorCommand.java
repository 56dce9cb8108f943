/*
 * Runs the Regression offer flow and keeps a world-wide record of sponsorships. An offer is a
 * game-tick deadline stored in the player's persistent data. tickPlayer expires that deadline or
 * rolls a random chance to create one, and forceNpcRegressorOffer creates one directly. The accept
 * and decline subcommands act only while the deadline has not passed. Accepting grants the
 * Regressor skill and adds the player to the permanent set of Registry, a SavedData that also maps
 * sponsored players to sponsors and lowercased nicknames to their holders. The last checks
 * classify skill ids by their registered skill type.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Regression, offered by "The Oldest Dream" to unsponsored Paid-Service players, and the world's
 * registry of permanent sponsor records, player sponsors and Constellation modifiers (nicknames).
 */
@EventBusSubscriber(modid = "jeremis_tensura")
public final class RegressorCommand {
    /**
     * Key of the sub-compound in the player's persistent data that holds this class's values;
     * persisted creates it on demand.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Game time in ticks, inclusive, up to which the open offer can still be answered.
     */
    private static final String OFFER_UNTIL = "JeremisRegressorOfferUntil";

    private RegressorCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Both subcommands need a player as the source; getPlayerOrException fails the command for
        // a console or command block.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("regression")
                        .then(Commands.literal("accept").executes(ctx -> accept(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("decline").executes(ctx -> decline(ctx.getSource().getPlayerOrException())))));
    }

    /**
     * Returns 1 when an offer is made and 0 when the player already holds Regressor. Unlike
     * tickPlayer, it skips the chance, feature switch and sponsor checks, and it overwrites the
     * deadline of any open offer.
     */
    public static int forceNpcRegressorOffer(ServerPlayer player) {
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You are already a Regressor.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        offer(player);
        return 1;
    }

    private static void offer(ServerPlayer player) {
        // The deadline is now plus seconds × 20 ticks; for example, a 60-second window at game
        // time 1000 gives 2200. A repeated call replaces the deadline.
        persisted(player).putLong(OFFER_UNTIL, player.level().getGameTime() + RegressorConfig.offerWindowSeconds() * 20L);
        player.sendSystemMessage(Component.literal("[Star Stream] The Constellation 'The Oldest Dream' offers you the power"
                + " of Regression. Answer in time: /jeremistensura regression accept | decline")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static boolean hasOpenOffer(ServerPlayer player) {
        CompoundTag data = persisted(player);
        // The deadline is inclusive: with 2200 stored, the offer is still open at tick 2200 and
        // closed at 2201.
        return data.contains(OFFER_UNTIL) && data.getLong(OFFER_UNTIL) >= player.level().getGameTime();
    }

    private static int accept(ServerPlayer player) {
        if (!hasOpenOffer(player)) {
            player.sendSystemMessage(Component.literal("No one is offering you Regression.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The offer is consumed before the grant, so a failed grant cannot be retried with the
        // same offer.
        persisted(player).remove(OFFER_UNTIL);
        if (!SponsorAbilityGrantHelper.grantPermanent(player, ModSkills.REGRESSOR.get().getRegistryName())) {
            player.sendSystemMessage(Component.literal("Regressor could not be learned.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Reached only after a successful grant. Nothing in this class removes the permanent
        // record, and that record stops tickPlayer from offering again.
        RegressorSkill.markSponsorGift(player);
        Registry registry = Registry.get(player.getServer());
        registry.permanent.add(player.getUUID());
        // setDirty marks the registry for saving; without it the change to permanent would not be
        // written to disk.
        registry.setDirty();
        player.sendSystemMessage(Component.literal("[Star Stream] The Oldest Dream now sponsors you. You are a Regressor.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int decline(ServerPlayer player) {
        if (!hasOpenOffer(player)) {
            player.sendSystemMessage(Component.literal("No one is offering you Regression.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Declining clears only the deadline and keeps no record, so tickPlayer may roll a new
        // offer later.
        persisted(player).remove(OFFER_UNTIL);
        player.sendSystemMessage(Component.literal("[Star Stream] You turned down the Oldest Dream.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Once a second for Paid-Service players. */
    public static void tickPlayer(ServerPlayer player) {
        // While an offer exists, this call only checks its expiry. The deadline is removed with a
        // message at the first tick past it, and no new offer is rolled in the same call.
        CompoundTag data = persisted(player);
        long now = player.level().getGameTime();
        if (data.contains(OFFER_UNTIL)) {
            if (data.getLong(OFFER_UNTIL) < now) {
                data.remove(OFFER_UNTIL);
                player.sendSystemMessage(Component.literal("The Oldest Dream's offer has faded.").withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // The per-hour chance is spread over 3600 once-a-second calls; for example, 0.36 per hour
        // gives 0.0001 per call. A value of 0 or less disables natural offers. Because of
        // short-circuiting, the skill, sponsor and registry checks run only after the roll
        // succeeds.
        double chance = RegressorConfig.naturalOfferChancePerHour() / 3600.0D;
        if (chance > 0.0D && player.getRandom().nextDouble() < chance
                && FeatureConfig.skillEnabled(ModSkills.REGRESSOR.get())
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get()).isEmpty()
                && NpcSponsorManager.sponsor(player).isEmpty() && !hasPermanentSponsorRecord(player)) {
            offer(player);
        }
    }

    /**
     * Returns false for a null player or one without a server, since the registry lives on the
     * server's overworld.
     */
    public static boolean hasPermanentSponsorRecord(Player player) {
        return player != null && player.getServer() != null
                && Registry.get(player.getServer()).permanent.contains(player.getUUID());
    }

    /**
     * True only when the registry maps the sponsored player's UUID to the sponsor's UUID; a
     * missing entry gives null and so false.
     */
    public static boolean isSponsorOf(ServerPlayer sponsor, ServerPlayer sponsored) {
        return sponsor != null && sponsored != null && sponsor.getServer() != null
                && sponsor.getUUID().equals(Registry.get(sponsor.getServer()).sponsors.get(sponsored.getUUID()));
    }

    /**
     * Returns null when no sponsor is recorded; the player must have a server.
     */
    static UUID sponsorOf(ServerPlayer sponsored) {
        return Registry.get(sponsored.getServer()).sponsors.get(sponsored.getUUID());
    }

    /**
     * Each sponsored player has at most one sponsor: a new put replaces the old mapping.
     */
    static void setSponsor(ServerPlayer sponsor, ServerPlayer sponsored) {
        Registry registry = Registry.get(sponsor.getServer());
        registry.sponsors.put(sponsored.getUUID(), sponsor.getUUID());
        registry.setDirty();
    }

    /**
     * Names are compared trimmed and lowercased, so " Star" and "star" collide; a name held by the
     * asking player does not count as taken.
     */
    public static boolean isNicknameTaken(ServerPlayer player, String nickname) {
        UUID holder = Registry.get(player.getServer()).nicknames.get(nickname.trim().toLowerCase(Locale.ROOT));
        return holder != null && !holder.equals(player.getUUID());
    }

    public static void registerNickname(ServerPlayer player, String nickname) {
        Registry registry = Registry.get(player.getServer());
        // Drops this player's earlier nickname first, so each player holds at most one. The put
        // then replaces any other holder of the same name; isNicknameTaken is the check for that
        // case.
        registry.nicknames.values().removeIf(player.getUUID()::equals);
        registry.nicknames.put(nickname.trim().toLowerCase(Locale.ROOT), player.getUUID());
        registry.setDirty();
    }

    public static boolean isUltimateAbility(ResourceLocation id) {
        // Unknown ids give false, because a null lookup fails the instanceof test.
        return SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    public static boolean isResistanceAbility(ResourceLocation id) {
        // Counts resist skills of every type except NULLIFICATION; those are covered by
        // isNullificationAbility.
        return SkillAPI.getSkillRegistry().get(id) instanceof ResistSkill resist
                && resist.getResistType() != ResistSkill.ResistType.NULLIFICATION;
    }

    public static boolean isNullificationAbility(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // True for a ResistSkill of type NULLIFICATION, or for any registered skill whose id path
        // contains "nullification"; an unregistered id gives false.
        return skill instanceof ResistSkill resist && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION
                || skill != null && id.getPath().contains("nullification");
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Creates the sub-compound on first use; getCompound then returns the stored tag itself,
        // so writes through it persist.
        if (!root.contains(PLAYER_PERSISTED)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }

    /**
     * World-wide registry saved as one data file in the overworld's storage and shared by every
     * dimension and player.
     */
    private static final class Registry extends SavedData {
        private static final String FILE = "jeremis_tensura_sponsor_registry";
        /**
         * The factory builds an empty registry when no file exists and uses load when one does.
         */
        private static final SavedData.Factory<Registry> FACTORY = new SavedData.Factory<>(Registry::new, Registry::load);

        private final Set<UUID> permanent = new HashSet<>();
        private final Map<UUID, UUID> sponsors = new HashMap<>();
        /**
         * Keys are stored trimmed and lowercased by registerNickname.
         */
        private final Map<String, UUID> nicknames = new HashMap<>();

        static Registry get(MinecraftServer server) {
            // Loads or creates the registry once per server; later calls return the same cached
            // instance, so changes made through it are shared.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
        }

        private static Registry load(CompoundTag tag, HolderLookup.Provider registries) {
            Registry registry = new Registry();
            // Only the keys of Permanent matter; their boolean values are ignored.
            for (String key : tag.getCompound("Permanent").getAllKeys()) {
                registry.permanent.add(UUID.fromString(key));
            }
            CompoundTag sponsors = tag.getCompound("Sponsors");
            for (String key : sponsors.getAllKeys()) {
                // Keys are sponsored players' UUID strings, and values are their sponsors' UUIDs.
                registry.sponsors.put(UUID.fromString(key), sponsors.getUUID(key));
            }
            CompoundTag nicknames = tag.getCompound("Nicknames");
            for (String key : nicknames.getAllKeys()) {
                registry.nicknames.put(key, nicknames.getUUID(key));
            }
            return registry;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag permanentTag = new CompoundTag();
            // The set is written as a compound whose keys are UUID strings, each with a
            // placeholder true value.
            permanent.forEach(id -> permanentTag.putBoolean(id.toString(), true));
            tag.put("Permanent", permanentTag);
            CompoundTag sponsorTag = new CompoundTag();
            sponsors.forEach((sponsored, sponsor) -> sponsorTag.putUUID(sponsored.toString(), sponsor));
            tag.put("Sponsors", sponsorTag);
            CompoundTag nicknameTag = new CompoundTag();
            // Nickname keys are written as they are, and load reads them back unchanged.
            nicknames.forEach(nicknameTag::putUUID);
            tag.put("Nicknames", nicknameTag);
            return tag;
        }
    }
}
