/*
 * Tracks Player race progression per player in a compound nested under PlayerPersisted in the
 * entity's persistent data; data() reads it and every write goes back through save(). earnedLevels
 * turns maximum EP into Levels, spentLevels sums what invest has stored per Stat, and the
 * difference is what can still be invested. apply rolls starting magicule and aura on first use
 * and turns stored Levels into transient attribute modifiers. tick reapplies them and announces
 * new Levels, updateSprint handles the speed Stat on its own because it counts only while
 * sprinting, and clearModifiers strips all five modifiers by their fixed ids.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Starting magicule and aura are rolled once; Levels come from maximum EP and are invested one at a
 * time from the hub. All lives in PlayerPersisted, kept through death and the Player line's branches.
 */
public final class PlayerRaceStats {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ROOT = "JeremisPlayerRace";
    private static final String ROLLED = "Rolled";
    private static final String BASE_MP = "BaseMp";
    private static final String BASE_AP = "BaseAp";
    private static final String NOTIFIED = "NotifiedLevels";

    /** Up to 5,000,000 EP every Player race earns one Level per 20,000 EP, 250 in all. */
    private static final double EP_CAP = 5_000_000.0D;
    private static final double EP_PER_LEVEL = 20_000.0D;
    /** Beyond the cap only the cosmic branches keep earning, one Level per 50,000 EP. */
    private static final double COSMIC_EP_PER_LEVEL = 50_000.0D;

    /**
     * What one invested Level adds. Knockback resistance is full at 100 Levels; speed is a sprint
     * bonus applied only while sprinting.
     */
    public enum Stat {
        /**
         * Ten Levels here add 20 max health as a flat modifier.
         */
        HP("HP", 2.0D, "max health"),
        SHP("SHP", 5.0D, "max spiritual health"),
        ATTACK("Attack", 0.5D, "attack damage"),
        /**
         * A multiplier on base movement speed: 15 Levels give +0.15, 15% of base, applied by
         * updateSprint.
         */
        SPEED("Sprint", 0.01D, "sprint speed (x base)"),
        /**
         * 100 Levels at 0.01 each give 1.0, which is why invest stops this stat at 100.
         */
        KNOCKBACK("Knockback resistance", 0.01D, "knockback resistance");

        private final String display;
        private final double perLevel;
        private final String effect;

        Stat(String display, double perLevel, String effect) {
            this.display = display;
            this.perLevel = perLevel;
            this.effect = effect;
        }

        public String display() {
            return display;
        }

        public String effect() {
            return effect;
        }

        public double perLevel() {
            return perLevel;
        }

        /**
         * The NBT key per stat, such as LevelsHP, is built from the constant name, so renaming a
         * constant loses the Levels already stored under it.
         */
        private String key() {
            return "Levels" + name();
        }

        private ResourceLocation modifierId() {
            // A stable per-stat id such as jeremis_tensura:player_race_hp; keeping the same id is
            // what lets addOrUpdateTransientModifier replace the old value and lets removeModifier
            // find it.
            return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "player_race_" + name().toLowerCase(Locale.ROOT));
        }
    }

    private PlayerRaceStats() {
    }

    /** The Player race itself and the Transcendent and cosmic branches that grow out of it. */
    public static boolean isPlayerRace(ServerPlayer player) {
        // False for a null player or one with no race; otherwise the base Player race matches by
        // identity and the two branch families by type.
        return player != null && RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRace() == ModRaces.PLAYER.get()
                        || instance.getRace() instanceof TranscendentRace
                        || instance.getRace() instanceof CosmicPlayerRace)
                .orElse(false);
    }

    /** True only when this call rolled them. */
    public static boolean ensureStartingStats(ServerPlayer player) {
        CompoundTag data = data(player);
        // The Rolled flag makes the roll one-shot, so stored values are never rerolled.
        if (data.getBoolean(ROLLED)) return false;
        data.putBoolean(ROLLED, true);
        // Base magicule falls in [40, 200) and base aura in [600, 1500); a roll of 0.5 gives 120
        // MP, and another of 0.5 gives 1,050 AP.
        data.putDouble(BASE_MP, 40.0D + player.getRandom().nextDouble() * 160.0D);
        data.putDouble(BASE_AP, 600.0D + player.getRandom().nextDouble() * 900.0D);
        save(player, data);
        return true;
    }

    public static double baseMp(ServerPlayer player) {
        return data(player).getDouble(BASE_MP);
    }

    public static double baseAp(ServerPlayer player) {
        return data(player).getDouble(BASE_AP);
    }

    public static int levels(ServerPlayer player, Stat stat) {
        return data(player).getInt(stat.key());
    }

    /** Levels invested into HP and SHP together, the Transcendence gate. */
    public static int healthInvestment(ServerPlayer player) {
        return levels(player, Stat.HP) + levels(player, Stat.SHP);
    }

    public static int earnedLevels(ServerPlayer player) {
        // Negative EP counts as 0, and NaN or infinite EP yields 0 Levels instead of reaching the
        // int cast.
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        if (!Double.isFinite(ep)) return 0;
        // Example: 1,230,000 EP gives floor(1,230,000 / 20,000) = 61; anything at or above the cap
        // gives 250.
        int levels = (int) Math.floor(Math.min(ep, EP_CAP) / EP_PER_LEVEL);
        boolean cosmic = RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRace() instanceof CosmicPlayerRace).orElse(false);
        if (cosmic && ep > EP_CAP) {
            // Only cosmic races past the cap keep earning: 6,000,000 EP adds floor(1,000,000 /
            // 50,000) = 20, for 270 in all. The bonus is clamped to half of Integer.MAX_VALUE, so
            // adding the base 250 cannot overflow the int.
            levels += (int) Math.min(Integer.MAX_VALUE / 2.0D, Math.floor((ep - EP_CAP) / COSMIC_EP_PER_LEVEL));
        }
        return levels;
    }

    public static int spentLevels(ServerPlayer player) {
        int spent = 0;
        for (Stat stat : Stat.values()) spent += levels(player, stat);
        return spent;
    }

    public static int unallocatedLevels(ServerPlayer player) {
        // Clamped at 0, so if EP falls after Levels were spent the player has no free Levels
        // rather than a negative count.
        return Math.max(0, earnedLevels(player) - spentLevels(player));
    }

    /**
     * Puts one free Level into the stat. Knockback resistance stops at 100 Levels, where it is
     * already full.
     */
    public static boolean invest(ServerPlayer player, Stat stat) {
        if (!isPlayerRace(player)) {
            player.sendSystemMessage(Component.literal("Only the Player race can invest Levels.").withStyle(ChatFormatting.RED));
            return false;
        }
        // The checks run in this order, each sending its own red message, so the player hears the
        // first reason that blocks the investment.
        if (unallocatedLevels(player) <= 0) {
            player.sendSystemMessage(Component.literal("You have no unallocated Levels.").withStyle(ChatFormatting.RED));
            return false;
        }
        if (stat == Stat.KNOCKBACK && levels(player, stat) >= 100) {
            player.sendSystemMessage(Component.literal("Knockback resistance is already at its maximum.").withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag data = data(player);
        // Read, increment and write back through save, since data may be a detached copy; apply
        // then refreshes the modifiers at once instead of waiting for tick.
        data.putInt(stat.key(), data.getInt(stat.key()) + 1);
        save(player, data);
        apply(player);
        player.sendSystemMessage(Component.literal("Invested a Level into " + stat.display() + " ("
                + levels(player, stat) + "). Unallocated Levels: " + unallocatedLevels(player) + ".").withStyle(ChatFormatting.GREEN));
        return true;
    }

    public static boolean hasMaximumKnockbackResistance(ServerPlayer player) {
        return isPlayerRace(player) && levels(player, Stat.KNOCKBACK) >= 100;
    }

    /** Rolls the starting stats if needed, then puts the invested Levels on the attributes. */
    public static void apply(ServerPlayer player) {
        if (player == null) return;
        if (ensureStartingStats(player)) {
            // Maximum magicule and aura are set only on the call that rolled them, so later calls
            // leave these maxima alone.
            EnergyHelper.setMaxMagicule(player, baseMp(player));
            EnergyHelper.setMaxAura(player, baseAp(player));
        }
        set(player, Attributes.MAX_HEALTH, Stat.HP);
        set(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, Stat.SHP);
        set(player, Attributes.ATTACK_DAMAGE, Stat.ATTACK);
        set(player, Attributes.KNOCKBACK_RESISTANCE, Stat.KNOCKBACK);
        // The speed stat is left to updateSprint; current health is pulled down when it exceeds
        // the maximum the modifiers now give.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    public static void clearModifiers(ServerPlayer player) {
        if (player == null) return;
        remove(player, Attributes.MAX_HEALTH, Stat.HP);
        remove(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, Stat.SHP);
        remove(player, Attributes.ATTACK_DAMAGE, Stat.ATTACK);
        remove(player, Attributes.KNOCKBACK_RESISTANCE, Stat.KNOCKBACK);
        remove(player, Attributes.MOVEMENT_SPEED, Stat.SPEED);
    }

    /** Once a second: keeps the modifiers in place and announces newly earned Levels. */
    public static void tick(ServerPlayer player) {
        // Other races are skipped, so nothing is reapplied or announced for them here.
        if (!isPlayerRace(player)) return;
        apply(player);
        int earned = earnedLevels(player);
        CompoundTag data = data(player);
        // NotifiedLevels holds the highest total already announced, so only a new high sends a
        // message: dropping from 61 to 55 and climbing back to 61 stays silent, while reaching 62
        // announces.
        if (earned > data.getInt(NOTIFIED)) {
            data.putInt(NOTIFIED, earned);
            save(player, data);
            player.sendSystemMessage(Component.literal("[Player] Level " + earned + " reached. Unallocated Levels: "
                    + unallocatedLevels(player) + ". Invest them from /jeremistensura > Player Stats.").withStyle(ChatFormatting.AQUA));
        }
    }

    /** Every tick: the sprint bonus is on only while the player sprints. */
    public static void updateSprint(ServerPlayer player) {
        int levels = levels(player, Stat.SPEED);
        // The Level count is checked first; when any condition fails, the else branch removes the
        // modifier, so the bonus goes as soon as sprinting stops.
        if (levels > 0 && player.isSprinting() && isPlayerRace(player)) {
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.addOrUpdateTransientModifier(new AttributeModifier(Stat.SPEED.modifierId(),
                        levels * Stat.SPEED.perLevel(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        } else {
            remove(player, Attributes.MOVEMENT_SPEED, Stat.SPEED);
        }
    }

    private static void set(ServerPlayer player, Holder<Attribute> attribute, Stat stat) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        int levels = levels(player, stat);
        // Zero Levels removes any leftover modifier instead of adding one worth 0.
        if (levels <= 0) {
            instance.removeModifier(stat.modifierId());
            return;
        }
        // A flat bonus of Levels times perLevel: 12 Attack Levels add 6.0 damage.
        instance.addOrUpdateTransientModifier(new AttributeModifier(stat.modifierId(),
                levels * stat.perLevel(), AttributeModifier.Operation.ADD_VALUE));
    }

    private static void remove(ServerPlayer player, Holder<Attribute> attribute, Stat stat) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) instance.removeModifier(stat.modifierId());
    }

    private static CompoundTag data(ServerPlayer player) {
        // Missing keys read as empty compounds, so a new player looks unrolled, with zero Levels
        // in every stat.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(ROOT);
    }

    /** getCompound hands back a detached copy for a missing key, so the data is written back whole. */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // Both levels are put back, so the write lands even when either compound was missing
        // before.
        persisted.put(ROOT, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
