/*
 * Runs NPC sponsorship for players: for a player with no sponsor, tick makes a random offer every
 * ten minutes, and acceptOffer or declineOffer answers it within one minute. A sponsored player is
 * then given one timed scenario at a time, drawn from the hosting config. Progress comes from tick
 * for time, health, travel and EP goals, and from onKill for kill goals. Completion pays a
 * weighted reward plus Probability and Favor, while a timeout or death costs Favor, and either
 * outcome schedules the next scenario after the configured cooldown. Each edit here is made on a
 * copy from persisted and is only kept once save writes it back.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Once the Paid Service runs, NPC Constellations offer sponsorship; sponsored players get timed
 * sponsor scenarios from the hosting config. All state is in persisted data.
 */
public final class NpcSponsorManager {
    /**
     * Every key below lives inside the PlayerPersisted compound of the player's persistent data,
     * not at its top level.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Holds the sponsor's id; sponsor() resolves it through byIdOrName, so an id that no longer
     * matches a constant reads as no sponsor.
     */
    private static final String SPONSOR = "JeremisNpcSponsor";
    private static final String FAVOR = "JeremisNpcSponsorFavor";
    /**
     * OFFER holds the offered id and OFFER_UNTIL the last game tick on which it can be answered;
     * NEXT_OFFER is the earliest tick for a new offer.
     */
    private static final String OFFER = "JeremisNpcSponsorOffer";
    private static final String OFFER_UNTIL = "JeremisNpcSponsorOfferUntil";
    private static final String NEXT_OFFER = "JeremisNpcSponsorNextOffer";
    /**
     * A compound with Type, Target, Progress, Deadline, LastX, LastZ and StartEP, present only
     * while a sponsor scenario runs; NEXT_OBJECTIVE is when the next one may be assigned.
     */
    private static final String OBJECTIVE = "JeremisNpcSponsorObjective";
    private static final String NEXT_OBJECTIVE = "JeremisNpcSponsorNextObjective";
    private static final String COMPLETED = "JeremisNpcSponsorCompleted";
    /** Offers come ten minutes apart and stay open for one minute. */
    private static final long OFFER_INTERVAL = 12_000L;
    private static final long OFFER_WINDOW = 1_200L;

    /**
     * Type names are stored as text and read back by parse, so renaming a constant turns saved
     * scenarios of that type into KILL.
     */
    public enum Objective { KILL, BOSS, GAIN_EP, SURVIVE, LOW_HP, TRAVEL }

    private NpcSponsorManager() {}

    public static boolean sponsorSystemEnabled(ServerPlayer player) {
        return PaidServiceManager.isActive(player);
    }

    public static Optional<NpcConstellation> sponsor(ServerPlayer player) {
        return player == null ? Optional.empty() : NpcConstellation.byIdOrName(persisted(player).getString(SPONSOR));
    }

    /** Ends the sponsorship, its Favor and any running sponsor scenario; false without a sponsor. */
    public static boolean sever(ServerPlayer player) {
        if (sponsor(player).isEmpty()) return false;
        CompoundTag data = persisted(player);
        data.remove(SPONSOR);
        data.remove(FAVOR);
        data.remove(OBJECTIVE);
        // Sets the next offer a full interval past the sever, so tick, now seeing no sponsor, does
        // not offer straight away.
        data.putLong(NEXT_OFFER, player.level().getGameTime() + OFFER_INTERVAL);
        save(player, data);
        return true;
    }

    /** Spends Favor with the sponsor; false when there is not enough. */
    static boolean spendFavor(ServerPlayer player, int amount) {
        CompoundTag data = persisted(player);
        // An absent Favor reads as 0, so without a sponsor any positive amount fails; on failure
        // nothing is written.
        if (data.getInt(FAVOR) < amount) return false;
        data.putInt(FAVOR, data.getInt(FAVOR) - amount);
        save(player, data);
        return true;
    }

    /** Favor a scenario gives or takes goes to the sponsor the player holds; none is kept without one. */
    public static void addFavor(ServerPlayer player, int delta) {
        if (sponsor(player).isEmpty()) return;
        CompoundTag data = persisted(player);
        // Clamped at 0: with 30 Favor, a delta of -50 leaves 0, not -20.
        data.putInt(FAVOR, Math.max(0, data.getInt(FAVOR) + delta));
        save(player, data);
    }

    public static int completedScenarios(ServerPlayer player) {
        return player == null ? 0 : persisted(player).getInt(COMPLETED);
    }

    /** The Witch who consumed half the world offers her sponsorship (Return by Death) now. */
    public static int forceWitchOffer(ServerPlayer player) {
        if (player == null) return 0;
        // Only an existing Witch sponsorship blocks this; another sponsor does not, and accepting
        // then replaces it.
        if (sponsor(player).orElse(null) == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD) {
            player.sendSystemMessage(Component.literal("The Witch already sponsors you.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        offer(player, NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD, "She offers Return by Death.");
        return 1;
    }

    /** Accepts the open offer; returns 0 when there is none. */
    public static int acceptOffer(ServerPlayer player) {
        CompoundTag data = persisted(player);
        NpcConstellation offered = openOffer(player, data);
        if (offered == null) return fail(player, "No Constellation is offering to sponsor you.");
        // Accepting overwrites any current sponsor and starts Favor again at 0, dropping any
        // scenario left from an earlier sponsor.
        data.putString(SPONSOR, offered.id());
        data.putInt(FAVOR, 0);
        data.remove(OFFER);
        data.remove(OFFER_UNTIL);
        data.remove(OBJECTIVE);
        // tick assigns the first scenario 200 ticks, ten seconds, after accepting.
        data.putLong(NEXT_OBJECTIVE, player.level().getGameTime() + 200L);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Star Stream] The Constellation '" + offered.displayName()
                + "' is now your sponsor.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int declineOffer(ServerPlayer player) {
        CompoundTag data = persisted(player);
        NpcConstellation offered = openOffer(player, data);
        if (offered == null) return fail(player, "No Constellation is offering to sponsor you.");
        data.remove(OFFER);
        data.remove(OFFER_UNTIL);
        // The wait restarts from the decline, not from when the offer was made.
        data.putLong(NEXT_OFFER, player.level().getGameTime() + OFFER_INTERVAL);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Star Stream] You turned down '" + offered.displayName() + "'.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Once a second for Paid-Service players: unsponsored players get an offer every ten minutes;
     * sponsored players work through one sponsor scenario at a time.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || !sponsorSystemEnabled(player) || !player.isAlive()) return;
        long now = player.level().getGameTime();
        CompoundTag data = persisted(player);
        NpcConstellation sponsor = sponsor(player).orElse(null);
        if (sponsor == null) {
            // A lapsed offer is cleared here; openOffer already ignores it once the game time
            // passes OFFER_UNTIL.
            if (data.contains(OFFER) && now > data.getLong(OFFER_UNTIL)) {
                data.remove(OFFER);
                data.remove(OFFER_UNTIL);
                save(player, data);
            }
            // On the first pass with no schedule, the first offer is set ten minutes ahead rather
            // than made at once.
            if (!data.contains(NEXT_OFFER)) {
                data.putLong(NEXT_OFFER, now + OFFER_INTERVAL);
                save(player, data);
            } else if (!data.contains(OFFER) && now >= data.getLong(NEXT_OFFER)) {
                // The Witch is left out of random offers and comes only through forceWitchOffer,
                // leaving 20 candidates.
                List<NpcConstellation> candidates = new ArrayList<>();
                for (NpcConstellation value : NpcConstellation.values()) {
                    if (value != NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD) candidates.add(value);
                }
                // offer reads and saves its own copy and sets the next offer time, so the local
                // data is not saved again here.
                offer(player, candidates.get(player.getRandom().nextInt(candidates.size())), "");
            }
            return;
        }
        // Tag type 10 is a compound, so only a compound OBJECTIVE counts as a running scenario; a
        // missing NEXT_OBJECTIVE reads 0 and assigns one at once.
        if (!data.contains(OBJECTIVE, 10)) {
            if (now >= data.getLong(NEXT_OBJECTIVE)) assignObjective(player, data, sponsor, now);
            return;
        }
        CompoundTag objective = data.getCompound(OBJECTIVE);
        Objective type = parse(objective.getString("Type"));
        double progress = objective.getDouble("Progress");
        // KILL and BOSS progress comes only from onKill. SURVIVE and LOW_HP add one per call, so
        // their targets count seconds only while this runs once a second.
        switch (type) {
            case SURVIVE -> progress += 1.0D;
            case LOW_HP -> { if (player.getHealth() <= player.getMaxHealth() * 0.3F) progress += 1.0D; }
            // Adds the horizontal distance since the last call and moves the reference point:
            // going from (0, 0) to (3, 4) adds 5 blocks, and height is ignored.
            case TRAVEL -> {
                double dx = player.getX() - objective.getDouble("LastX");
                double dz = player.getZ() - objective.getDouble("LastZ");
                progress += Math.sqrt(dx * dx + dz * dz);
                objective.putDouble("LastX", player.getX());
                objective.putDouble("LastZ", player.getZ());
            }
            // Keeps the best gain over the EP at assignment: a start of 1000 and EP of 1300 give
            // 300, and a later fall to 1100 leaves it at 300.
            case GAIN_EP -> progress = Math.max(progress,
                    TensuraStorages.getExistenceFrom(player).getEP() - objective.getDouble("StartEP"));
            default -> { }
        }
        // Progress is saved first; complete and fail then read their own fresh copy and remove the
        // objective.
        objective.putDouble("Progress", progress);
        data.put(OBJECTIVE, objective);
        save(player, data);
        // Completion is checked first, so reaching the target on the tick the deadline passes
        // still counts; the deadline fails only once now is strictly past it.
        if (progress >= objective.getDouble("Target")) complete(player, sponsor);
        else if (now > objective.getLong("Deadline")) fail(player, sponsor, "The time limit ran out.");
    }

    public static void onKill(ServerPlayer player, LivingEntity victim) {
        if (player == null || victim == null || victim == player) return;
        CompoundTag data = persisted(player);
        if (!data.contains(OBJECTIVE, 10)) return;
        CompoundTag objective = data.getCompound(OBJECTIVE);
        Objective type = parse(objective.getString("Type"));
        // && binds tighter than ||: any kill counts for KILL, but for BOSS only a victim with at
        // least 100 max health counts.
        boolean counts = type == Objective.KILL || type == Objective.BOSS && victim.getMaxHealth() >= 100.0F;
        if (!counts) return;
        // Completion is not checked here; the next tick sees the raised progress.
        objective.putDouble("Progress", objective.getDouble("Progress") + 1.0D);
        data.put(OBJECTIVE, objective);
        save(player, data);
    }

    /** Death fails the running sponsor scenario. */
    public static void onDeath(ServerPlayer player) {
        if (player == null || !persisted(player).contains(OBJECTIVE, 10)) return;
        sponsor(player).ifPresent(sponsor -> fail(player, sponsor, "You died."));
    }

    private static void offer(ServerPlayer player, NpcConstellation constellation, String extra) {
        CompoundTag data = persisted(player);
        long now = player.level().getGameTime();
        data.putString(OFFER, constellation.id());
        // The reply window and the next-offer time both start now: one minute to answer, ten
        // minutes until another.
        data.putLong(OFFER_UNTIL, now + OFFER_WINDOW);
        data.putLong(NEXT_OFFER, now + OFFER_INTERVAL);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Star Stream] The Constellation '" + constellation.displayName()
                + "' wishes to sponsor you." + (extra.isBlank() ? "" : " " + extra)
                + " Answer within one minute: /jeremistensura sponsor accept | decline").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static NpcConstellation openOffer(ServerPlayer player, CompoundTag data) {
        // OFFER_UNTIL is inclusive, so the offer is still open on that exact tick; a stored id
        // that no longer resolves also yields null.
        if (player == null || !data.contains(OFFER) || player.level().getGameTime() > data.getLong(OFFER_UNTIL)) return null;
        return NpcConstellation.byIdOrName(data.getString(OFFER)).orElse(null);
    }

    private static void assignObjective(ServerPlayer player, CompoundTag data, NpcConstellation sponsor, long now) {
        // The type is drawn evenly from the enabled list; the grade ordinal, 0 for Historical up
        // to 2 for Myth, selects the target and the time limit.
        List<Objective> enabled = new ArrayList<>(HostingConfig.enabledNpcObjectives());
        Objective type = enabled.get(player.getRandom().nextInt(enabled.size()));
        int grade = sponsor.grade().ordinal();
        double target = HostingConfig.npcObjectiveTarget(type, grade);
        long limit = HostingConfig.npcTimeLimitTicks(grade);
        CompoundTag objective = new CompoundTag();
        objective.putString("Type", type.name());
        objective.putDouble("Target", target);
        objective.putDouble("Progress", 0.0D);
        objective.putLong("Deadline", now + limit);
        objective.putDouble("LastX", player.getX());
        objective.putDouble("LastZ", player.getZ());
        objective.putDouble("StartEP", TensuraStorages.getExistenceFrom(player).getEP());
        data.put(OBJECTIVE, objective);
        save(player, data);
        // Whole minutes by integer division: 36,000 ticks shows 30, and 1,800 ticks shows 1.
        player.sendSystemMessage(Component.literal("[Sponsor Scenario] " + sponsor.displayName() + ": "
                + describe(type, target) + " within " + limit / 1200L + " minutes.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static String describe(Objective type, double target) {
        // Target is rounded for display only: 2.6 shows as 3, while completion still needs
        // progress of at least 2.6.
        long amount = Math.round(target);
        return switch (type) {
            case KILL -> "Kill " + amount + " creatures";
            case BOSS -> "Defeat " + amount + " boss" + (amount == 1 ? "" : "es");
            case GAIN_EP -> "Gain " + amount + " EP";
            case SURVIVE -> "Survive for " + amount + " seconds";
            case LOW_HP -> "Fight on below 30% health for " + amount + " seconds";
            case TRAVEL -> "Travel " + amount + " blocks";
        };
    }

    /** Pays one weighted reward, Probability and Favor, then schedules the next scenario. */
    private static void complete(ServerPlayer player, NpcConstellation sponsor) {
        int grade = sponsor.grade().ordinal();
        String reward = rollReward(player);
        double amount = HostingConfig.npcRewardAmount(reward, grade, false);
        String given = switch (reward) {
            case "ep" -> ScenarioStatRewardHelper.addScenarioExistencePoints(player, amount) ? Math.round(amount) + " EP" : "no EP";
            case "mp" -> ScenarioStatRewardHelper.addToMaximum(player, "magicule", amount) ? Math.round(amount) + " max magicules" : "no magicules";
            // At least one item is given: an amount of 0.4 rounds to 0 and is raised to 1.
            case "item" -> giveItems(player, (int) Math.max(1L, Math.round(amount)));
            default -> {
                StarStreamManager.grantFatalBlessing(player);
                yield "a fatal blessing";
            }
        };
        int probability = HostingConfig.npcProbabilityReward(grade);
        ConstellationData.addProbability(player, probability);
        int favor = roll(player, HostingConfig.npcFavorGainMin(grade), HostingConfig.npcFavorGainMax(grade));
        CompoundTag data = persisted(player);
        data.remove(OBJECTIVE);
        // Gains are added without a cap; only losses and addFavor clamp at 0.
        data.putInt(FAVOR, data.getInt(FAVOR) + favor);
        data.putInt(COMPLETED, data.getInt(COMPLETED) + 1);
        // Completion and failure both wait the configured cooldown, in seconds times 20 ticks,
        // before tick assigns the next scenario.
        data.putLong(NEXT_OBJECTIVE, player.level().getGameTime() + HostingConfig.automaticScenarioCooldownSeconds() * 20L);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Sponsor Scenario] Cleared. " + sponsor.displayName() + " grants "
                + given + ", " + probability + " Probability and " + favor + " Favor.").withStyle(ChatFormatting.GOLD));
    }

    private static void fail(ServerPlayer player, NpcConstellation sponsor, String reason) {
        int grade = sponsor.grade().ordinal();
        int loss = roll(player, HostingConfig.npcFavorLossMin(grade), HostingConfig.npcFavorLossMax(grade));
        CompoundTag data = persisted(player);
        data.remove(OBJECTIVE);
        data.putInt(FAVOR, Math.max(0, data.getInt(FAVOR) - loss));
        data.putLong(NEXT_OBJECTIVE, player.level().getGameTime() + HostingConfig.automaticScenarioCooldownSeconds() * 20L);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Sponsor Scenario] Failed: " + reason + " " + sponsor.displayName()
                + " is disappointed (-" + loss + " Favor).").withStyle(ChatFormatting.RED));
    }

    private static String rollReward(ServerPlayer player) {
        // Weighted pick, with negative weights counted as 0 and EP when all are 0: weights ep 3,
        // mp 1, item 0 and ability 2 total 6, so picks 0-2 give ep, 3 gives mp, 4-5 give ability,
        // and item never comes up.
        String[] types = {"ep", "mp", "item", "ability"};
        int total = 0;
        for (String type : types) total += Math.max(0, HostingConfig.npcRewardWeight(type));
        if (total <= 0) return "ep";
        int pick = player.getRandom().nextInt(total);
        for (String type : types) {
            pick -= Math.max(0, HostingConfig.npcRewardWeight(type));
            if (pick < 0) return type;
        }
        return "ep";
    }

    private static String giveItems(ServerPlayer player, int count) {
        // A malformed id parses to null and an unregistered one resolves to air, and both give
        // nothing.
        ResourceLocation id = ResourceLocation.tryParse(HostingConfig.npcItemRewardId());
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return "nothing (unknown reward item)";
        ItemStack stack = new ItemStack(item, count);
        // When the inventory cannot take the stack, it is dropped at the player instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        return count + " × " + id;
    }

    private static int roll(ServerPlayer player, int min, int max) {
        // Inclusive range: min 5 and max 10 give 5 + nextInt(6), so 5 to 10; a max at or below min
        // returns min.
        return max <= min ? min : min + player.getRandom().nextInt(max - min + 1);
    }

    private static Objective parse(String name) {
        try {
            // An unknown or empty type name falls back to KILL.
            return Objective.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return Objective.KILL;
        }
    }

    /**
     * Overload for the command methods: it messages the player and returns 0, their failure
     * result, where 1 means success.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * Returns a copy, so edits stay local until save; a missing compound comes back empty.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        // Replaces the whole PlayerPersisted compound, so when two copies are edited side by side
        // the last save wins.
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }
}
