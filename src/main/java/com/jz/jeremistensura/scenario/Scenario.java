/*
 * Holds one scenario's whole state as public mutable fields whose initial values describe a fresh
 * offer: a random UUID id, OFFERED, grade F, an ELIMINATION type and an amount of 1. save writes
 * each field into a CompoundTag under a fixed key, adding the three optional UUIDs only when they
 * are set, and load builds a new instance from such a tag. On load, the enum fields go through
 * parse, so an unknown or absent name falls back to the same defaults a new instance has.
 */
package com.jz.jeremistensura.scenario;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** One player's personal scenario; amounts of time-based objectives are in ticks. */
public final class Scenario {

    /** Grade of a scenario; level is its rank from F (0) to Mythical (9). */
    public enum Difficulty {
        /**
         * Levels follow declaration order, so each grade's level equals its ordinal, and comparing
         * levels compares grades.
         */
        F(0, "F-Grade"), E(1, "E-Grade"), D(2, "D-Grade"), C(3, "C-Grade"), B(4, "B-Grade"), A(5, "A-Grade"),
        S(6, "S-Grade"), HISTORICAL(7, "Historical"), NARRATIVE(8, "Narrative"), MYTHICAL(9, "Mythical");

        public final int level;
        private final String display;

        Difficulty(int level, String display) {
            this.level = level;
            this.display = display;
        }

        /**
         * Readable grade put at the front of titles and messages, e.g. S gives "S-Grade".
         */
        public String display() {
            return display;
        }
    }

    public enum Type { SURVIVAL, DUEL, ASSASSINATION, EXPLORATION, COLLECTION, GROWTH, ELIMINATION, PROTECTION, SKILL_TRIAL }

    public enum Status { OFFERED, ACTIVE, COMPLETED, FAILED, CANCELLED }

    public enum RewardType { EP, HEAL }

    public enum PenaltyType { NONE }

    /**
     * Each new instance draws its own random UUID; load replaces it with the stored Id unless that
     * is blank.
     */
    public String id = UUID.randomUUID().toString();
    public Status status = Status.OFFERED;
    public Difficulty difficulty = Difficulty.F;
    public Type type = Type.ELIMINATION;
    public String objective = "";
    public String target = "";
    /**
     * The goal progress is compared against: a scenario is done once progress is at least amount.
     * For time objectives both count ticks, so 600 means 30 seconds.
     */
    public double amount = 1;
    public double progress;
    /**
     * A limit of 0 or below means no time limit; startedTick is the overworld game time of the
     * offer or start, and both the offer's lapse and the limit are measured from it.
     */
    public long timeLimitTicks;
    public long startedTick;
    public String modifiers = "";

    public UUID incarnation;
    public UUID sponsor;
    public String sponsorSnapshot = "";
    public String rankSnapshot = "";

    public boolean hostingCustom;
    public boolean hostingGlobal;
    /**
     * Gates the custom reward and failure commands: only when true are they described in messages
     * and executed.
     */
    public boolean allowPrivilegedCustomCommands;
    public String customName = "";
    public String customTitle = "";
    public int customRewardFavor;
    public String customRewardCommands = "";
    public int customFailureFavor;
    public String customFailureCommands = "";

    public RewardType rewardType = RewardType.EP;
    public double rewardAmount;
    public PenaltyType penaltyType = PenaltyType.NONE;

    /**
     * channelRun names the shared run and also the player-boss encounter; channelBossDamage sums
     * the damage this player dealt to tracked bosses.
     */
    public boolean channelScenario;
    public UUID channelRun;
    public int channelParticipantCount;
    public long channelCoinReward;
    public double channelBossDamage;

    /** Comma-separated UUIDs of the entities the scenario follows (bosses, a protected entity). */
    public String trackedEntities = "";
    /**
     * The first spawned boss, or the protected entity whose death fails a PROTECTION scenario.
     */
    public UUID trackedEntity;

    /** The first eight characters of the id, which players type to accept or view a scenario. */
    public String shortId() {
        // For a 36-character UUID string this gives its first 8 characters; an id of 8 or fewer is
        // returned whole.
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    public String title() {
        if (customTitle != null && !customTitle.isBlank()) return customTitle;
        // A non-blank custom title wins; otherwise grade S and type SKILL_TRIAL, for instance,
        // give "S-Grade skill trial scenario".
        return difficulty.display() + " " + type.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " scenario";
    }

    /**
     * Every field is written each time, so the tag fully describes the scenario; null UUID fields
     * are left out rather than written.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Status", status.name());
        tag.putString("Difficulty", difficulty.name());
        tag.putString("Type", type.name());
        tag.putString("Objective", objective);
        tag.putString("Target", target);
        tag.putDouble("Amount", amount);
        tag.putDouble("Progress", progress);
        tag.putLong("TimeLimit", timeLimitTicks);
        tag.putLong("Started", startedTick);
        tag.putString("Modifiers", modifiers);
        if (incarnation != null) tag.putUUID("Incarnation", incarnation);
        if (sponsor != null) tag.putUUID("Sponsor", sponsor);
        tag.putString("SponsorSnapshot", sponsorSnapshot);
        tag.putString("RankSnapshot", rankSnapshot);
        tag.putBoolean("HostingCustom", hostingCustom);
        tag.putBoolean("HostingGlobal", hostingGlobal);
        tag.putBoolean("Privileged", allowPrivilegedCustomCommands);
        tag.putString("CustomName", customName);
        tag.putString("CustomTitle", customTitle);
        tag.putInt("RewardFavor", customRewardFavor);
        tag.putString("RewardCommands", customRewardCommands);
        tag.putInt("FailureFavor", customFailureFavor);
        tag.putString("FailureCommands", customFailureCommands);
        tag.putString("RewardType", rewardType.name());
        tag.putDouble("RewardAmount", rewardAmount);
        tag.putString("PenaltyType", penaltyType.name());
        tag.putBoolean("Channel", channelScenario);
        if (channelRun != null) tag.putUUID("ChannelRun", channelRun);
        tag.putInt("ChannelParticipants", channelParticipantCount);
        tag.putLong("ChannelCoins", channelCoinReward);
        tag.putDouble("ChannelBossDamage", channelBossDamage);
        tag.putString("TrackedEntities", trackedEntities);
        if (trackedEntity != null) tag.putUUID("TrackedEntity", trackedEntity);
        return tag;
    }

    /**
     * Absent string keys read as empty strings and absent numbers as 0, so a tag without Amount
     * gives an amount of 0, not the default 1.
     */
    public static Scenario load(CompoundTag tag) {
        Scenario scenario = new Scenario();
        if (!tag.getString("Id").isBlank()) scenario.id = tag.getString("Id");
        scenario.status = parse(Status.class, tag.getString("Status"), Status.OFFERED);
        scenario.difficulty = parse(Difficulty.class, tag.getString("Difficulty"), Difficulty.F);
        scenario.type = parse(Type.class, tag.getString("Type"), Type.ELIMINATION);
        scenario.objective = tag.getString("Objective");
        scenario.target = tag.getString("Target");
        scenario.amount = tag.getDouble("Amount");
        scenario.progress = tag.getDouble("Progress");
        scenario.timeLimitTicks = tag.getLong("TimeLimit");
        scenario.startedTick = tag.getLong("Started");
        scenario.modifiers = tag.getString("Modifiers");
        // hasUUID guards each optional UUID, leaving the field null when save skipped it.
        scenario.incarnation = tag.hasUUID("Incarnation") ? tag.getUUID("Incarnation") : null;
        scenario.sponsor = tag.hasUUID("Sponsor") ? tag.getUUID("Sponsor") : null;
        scenario.sponsorSnapshot = tag.getString("SponsorSnapshot");
        scenario.rankSnapshot = tag.getString("RankSnapshot");
        scenario.hostingCustom = tag.getBoolean("HostingCustom");
        scenario.hostingGlobal = tag.getBoolean("HostingGlobal");
        scenario.allowPrivilegedCustomCommands = tag.getBoolean("Privileged");
        scenario.customName = tag.getString("CustomName");
        scenario.customTitle = tag.getString("CustomTitle");
        scenario.customRewardFavor = tag.getInt("RewardFavor");
        scenario.customRewardCommands = tag.getString("RewardCommands");
        scenario.customFailureFavor = tag.getInt("FailureFavor");
        scenario.customFailureCommands = tag.getString("FailureCommands");
        scenario.rewardType = parse(RewardType.class, tag.getString("RewardType"), RewardType.EP);
        scenario.rewardAmount = tag.getDouble("RewardAmount");
        scenario.penaltyType = parse(PenaltyType.class, tag.getString("PenaltyType"), PenaltyType.NONE);
        scenario.channelScenario = tag.getBoolean("Channel");
        scenario.channelRun = tag.hasUUID("ChannelRun") ? tag.getUUID("ChannelRun") : null;
        scenario.channelParticipantCount = tag.getInt("ChannelParticipants");
        scenario.channelCoinReward = tag.getLong("ChannelCoins");
        scenario.channelBossDamage = tag.getDouble("ChannelBossDamage");
        scenario.trackedEntities = tag.getString("TrackedEntities");
        scenario.trackedEntity = tag.hasUUID("TrackedEntity") ? tag.getUUID("TrackedEntity") : null;
        return scenario;
    }

    /**
     * Enum.valueOf matches names exactly and case-sensitively and throws IllegalArgumentException
     * otherwise, which maps to the fallback: "ACTIVE" gives ACTIVE, but "active" or an empty name
     * gives the fallback.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
