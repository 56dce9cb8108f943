/*
 * Defines one Tensura race class that serves two awakened Player lineages, with the Kind value
 * choosing the name, colour, icon and evolution condition. The race evolves from the Player race
 * and has no further evolutions. Its single evolution requirement reads live server state on a
 * ServerPlayer and a synced client snapshot otherwise. When the race is set on a server player
 * with the player-race game rule on, it rolls and applies starting stats and runs the stat and
 * transcendence updates. After that, onTick repeats those updates once every 20 ticks.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CosmicPlayerRace extends DefaultRace {
    public enum Kind { CONSTELLATION, DEMON_KING }

    /**
     * A single static config is shared by both kinds, so Constellation and Demon King get
     * identical attribute values.
     */
    private static final RaceConfig.Default CONFIG = new Config();
    private final Kind kind;

    public CosmicPlayerRace(Kind kind) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.kind = kind;
    }

    public Kind kind() { return kind; }
    @Override public RaceConfig.Default getDefaultConfig() { return CONFIG; }
    /**
     * These pairs match the min and max values in Config, with aura at 600 to 1500 and magicules
     * at 40 to 200.
     */
    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(600.0d, 1500.0d); }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(40.0d, 200.0d); }
    @Override public MutableComponent getName() {
        return Component.literal(kind == Kind.CONSTELLATION ? "Constellation" : "Demon King")
                .withStyle(kind == Kind.CONSTELLATION ? ChatFormatting.AQUA : ChatFormatting.DARK_RED);
    }
    @Override public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                kind == Kind.CONSTELLATION ? "icons/races/constellation" : "icons/races/demon_king");
    }
    @Override public MutableComponent getRaceDescription() {
        return Component.literal("An awakened Player-race lineage that retains every allocated Level and earns another Level per 50,000 EP beyond 5,000,000.");
    }
    /**
     * An empty list makes this a terminal race that offers no evolution.
     */
    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }
    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(ModRaces.PLAYER.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        // The snapshot is fetched on every call but is only read when the entity is not a
        // ServerPlayer. A null snapshot gives ready = false.
        TranscendenceProgressNetwork.Snapshot snapshot = TranscendenceProgressNetwork.forClient(entity);
        // On the server, the AWAKENINGS_ENABLED rule gates readiness. If the rule is off, ready is
        // false even for a player the manager already counts as a Constellation.
        boolean ready = entity instanceof ServerPlayer player
                ? player.level().getGameRules().getBoolean(ModGameRules.AWAKENINGS_ENABLED) && (kind == Kind.CONSTELLATION ? CosmicAwakeningManager.isConstellation(player) : CosmicAwakeningManager.isDemonKing(player))
                : snapshot != null && (kind == Kind.CONSTELLATION ? snapshot.constellation() : snapshot.demonKing());
        String condition = kind == Kind.CONSTELLATION ? "Become a Constellation" : "Become a Demon King";
        // There is only one requirement, weighted 100, and its progress is 0 or 1, so the
        // evolution is all-or-nothing.
        return Map.of(new AlignmentRequirement(condition, ready), 100.0f);
    }

    /**
     * Readiness is captured when the requirement is built. Each call to getEvolutionRequirements
     * builds a new one, so it reflects the state at that moment.
     */
    private static final class AlignmentRequirement extends EvolutionRequirement {
        private final Component component;
        private final boolean ready;
        private AlignmentRequirement(String condition, boolean ready) {
            this.component = Component.literal(condition);
            this.ready = ready;
        }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return ready ? 1.0f : 0.0f; }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return component; }
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        // The super call runs first so the default race setup happens before the player-specific
        // stats overwrite anything.
        super.onRaceSet(instance, entity);
        if (entity instanceof ServerPlayer player && player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            // The max magicule and aura pools are reset to base values only when new stats were
            // rolled, so setting the race again keeps the existing pools.
            boolean newlyRolled = PlayerRaceStats.ensureStartingStats(player);
            if (newlyRolled) {
                EnergyHelper.setMaxMagicule(player, PlayerRaceStats.baseMp(player));
                EnergyHelper.setMaxAura(player, PlayerRaceStats.baseAp(player));
            }
            PlayerRaceStats.apply(player);
            // The immediate tick calls refresh the derived state at once instead of waiting for
            // the next 20-tick cycle in onTick.
            PlayerRaceStats.tick(player);
            TranscendenceManager.tick(player);
            // Health is filled last, after apply and the ticks may have changed max health, so a
            // new player starts at the updated maximum.
            if (newlyRolled) player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Only server players tick, so client-side entities never run these updates.
     */
    @Override public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            PlayerRaceStats.updateSprint(player);
            // Sprint is updated every tick, but the heavier updates run only when tickCount is 0,
            // 20, 40 and so on, which is once per second at 20 ticks per second.
            if (player.tickCount % 20 == 0) {
                PlayerRaceStats.tick(player);
                TranscendenceManager.tick(player);
            }
        }
    }

    /**
     * Config supplies the attribute defaults that the Tensura race config reads for this race.
     */
    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 600.0d; }
        @Override public double getMaxAura() { return 1500.0d; }
        @Override public double getMinMagicule() { return 40.0d; }
        @Override public double getMaxMagicule() { return 200.0d; }
        @Override public double getSize() { return 0.0d; }
        @Override public double getMaxHealth() { return 22.5d; }
        @Override public double getMaxSpiritualHealth() { return 75.0d; }
        @Override public double getAttack() { return 1.0d; }
        @Override public double getAttackSpeed() { return 4.0d; }
        @Override public double getKnockbackResistance() { return 0.0d; }
        @Override public double getMovementSpeed() { return 0.1d; }
        @Override public double getSwimSpeed() { return 0.0d; }
    }
}
