/*
 * Picks hidden modifiers for a scenario from its difficulty level, stores them on the scenario as
 * one comma-joined string, and reapplies their effects each time tick runs while the scenario is
 * ACTIVE. assignHiddenModifiers writes scenario.modifiers, and tick reads it back through list.
 * tick has no case for "chosen", so it falls to the default case and applies nothing.
 */
package com.jz.jeremistensura.scenario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Hidden modifiers, more for higher grades; "chosen" spares one death (ScenarioManager.tryChosenDeathProtection). */
public final class ScenarioModifier {
    static final String CHOSEN = "chosen";
    private static final List<String> POOL = List.of("weakened", "slowed", "starving", "no_heal", CHOSEN);
    /** Effects are renewed for a little longer than the one-second tick that renews them. */
    private static final int EFFECT_TICKS = 60;

    private ScenarioModifier() {}

    public static void assignHiddenModifiers(Scenario scenario, RandomSource random) {
        if (scenario == null || scenario.difficulty == null) return;
        int level = scenario.difficulty.level;
        // The count follows the level: 0 or 1 gives 0, 2 or 3 gives 1, 4 or 5 gives 1 or 2, and 6
        // or more gives 2 or 3, since nextInt(2) returns 0 or 1.
        int count = level <= 1 ? 0 : level <= 3 ? 1 : level <= 5 ? 1 + random.nextInt(2) : 2 + random.nextInt(2);
        List<String> pool = new ArrayList<>(POOL);
        List<String> chosen = new ArrayList<>();
        // Draws from a copy without replacement, so no modifier repeats; the isEmpty guard stops
        // the loop if count ever exceeds the five-entry pool.
        for (int i = 0; i < count && !pool.isEmpty(); i++) chosen.add(pool.remove(random.nextInt(pool.size())));
        // A count of 0 stores an empty string, which list reads as no modifiers.
        scenario.modifiers = String.join(",", chosen);
    }

    public static void tick(ServerPlayer player, Scenario scenario, long now) {
        if (player == null || scenario == null || scenario.status != Scenario.Status.ACTIVE) return;
        for (String modifier : list(scenario)) {
            switch (modifier) {
                // Level I (amplifier 0), with ambient and visible both false, so the effect shows
                // no particles.
                case "weakened" -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_TICKS, 0, false, false));
                case "slowed" -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EFFECT_TICKS, 0, false, false));
                case "starving" -> player.addEffect(new MobEffectInstance(MobEffects.HUNGER, EFFECT_TICKS, 0, false, false));
                // Moves the stored deadline to now + 60 and never shortens a later one that is
                // already there.
                case "no_heal" -> player.getPersistentData().putLong("JeremisNoHealUntil",
                        Math.max(player.getPersistentData().getLong("JeremisNoHealUntil"), now + EFFECT_TICKS));
                default -> { }
            }
        }
    }

    static List<String> list(Scenario scenario) {
        if (scenario.modifiers == null || scenario.modifiers.isBlank()) return List.of();
        // Drops blank pieces, so "weakened, ,slowed" yields [weakened, slowed].
        return Arrays.stream(scenario.modifiers.split(",")).map(String::trim).filter(value -> !value.isEmpty()).toList();
    }
}
