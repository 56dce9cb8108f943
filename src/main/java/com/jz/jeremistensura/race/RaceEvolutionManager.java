/*
 * Reports and performs race evolution for players whose race is a DokkaebiRace (only while the
 * Dokkaebi toggle is on) or an OceanSpiritRace. supported gates both entry points. progression
 * builds a Progress snapshot from the race's default evolution and that target's requirements.
 * tryEvolve first calls progression, then reads the race instance again and re-checks the gates
 * before asking RaceAPI to set the new race. The class keeps no state, so every call reads the
 * player's race afresh.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RaceEvolutionManager {
    private RaceEvolutionManager() {
    }

    /**
     * One requirement's display label and its progress, which progression clamps to the range 0 to
     * 1.
     */
    public record RequirementState(String name, float progress) {
        public boolean ready() {
            // The threshold absorbs float rounding, so 0.999995 counts as complete and 0.9999 does
            // not; NaN and infinities never count.
            return Float.isFinite(this.progress) && this.progress >= 0.99999F;
        }
    }

    /**
     * current and target are display names; when no next race exists, target is "Final race", the
     * list is empty and ready is false.
     */
    public record Progress(String current, String target, List<RequirementState> requirements, boolean ready) {
    }

    /**
     * Also false when the player has no race instance at all.
     */
    public static boolean supported(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Respect the per-feature toggle: a disabled race reports no evolution progress
        // and refuses evolution.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.getRace() instanceof DokkaebiRace && FeatureConfig.dokkaebiEnabled()
                        || r.getRace() instanceof OceanSpiritRace)
                .orElse(false);
    }

    /**
     * Returns null for unsupported players; otherwise the requirement list in the result is an
     * immutable copy.
     */
    public static Progress progression(ServerPlayer player) {
        if (!supported(player)) {
            return null;
        }
        ManasRaceInstance source = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (source == null) {
            return null;
        }
        ManasRace current = source.getRace();
        ManasRace next = nextRace(current, source, player);
        if (next == null) {
            return new Progress(current.getName().getString(), "Final race", List.of(), false);
        }
        List<RequirementState> requirements = new ArrayList<>();
        boolean ready = true;
        if (current instanceof DokkaebiRace) {
            DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
            if (stage != null) {
                // A Dokkaebi gets one synthetic requirement whose progress is exactly 1 or 0,
                // labelled with the stage progress text.
                requirements.add(new RequirementState("Dokkaebi stage gates: " + DokkaebiRace.nextStageProgress(player), DokkaebiRace.readyForNextStage(player) ? 1F : 0F));
                ready = DokkaebiRace.readyForNextStage(player);
            } else {
                // A Dokkaebi with no current stage is never ready.
                ready = false;
            }
        } else {
            // Requirements are read only when the target is an OceanSpiritRace, and only the map's
            // keys are used. A null or empty map means not ready, so evolution is never allowed
            // with no conditions.
            Map<EvolutionRequirement, Float> listed = next instanceof OceanSpiritRace s ? s.getEvolutionRequirements(source, player) : Map.of();
            if (listed == null || listed.isEmpty()) {
                ready = false;
            } else {
                for (EvolutionRequirement condition : listed.keySet()) {
                    float value;
                    try {
                        value = condition.getProgress(source, player);
                    } catch (RuntimeException exception) {
                        // A requirement that throws counts as zero progress, so one bad condition
                        // does not abort the whole report.
                        value = 0F;
                    }
                    if (!Float.isFinite(value)) {
                        value = 0F;
                    }
                    String label;
                    try {
                        label = condition.getRequirementComponent(source, player).getString();
                    } catch (RuntimeException exception) {
                        label = "Unknown evolution condition";
                        // The value is also zeroed, so a requirement whose label fails can never
                        // pass.
                        value = 0F;
                    }
                    // Clamping maps 1.3 to 1 and -0.2 to 0.
                    RequirementState state = new RequirementState(label, Math.min(1F, Math.max(0F, value)));
                    requirements.add(state);
                    // ready ends up true only if every listed requirement is ready.
                    ready &= state.ready();
                }
            }
        }
        return new Progress(current.getName().getString(), next.getName().getString(), List.copyOf(requirements), ready);
    }

    /**
     * Only the two supported races have a next race; any other race yields null.
     */
    private static ManasRace nextRace(ManasRace current, ManasRaceInstance source, ServerPlayer player) {
        if (current instanceof DokkaebiRace dokkaebi) {
            return dokkaebi.getDefaultEvolution(source, player);
        }
        if (current instanceof OceanSpiritRace ocean) {
            return ocean.getDefaultEvolution(source, player);
        }
        return null;
    }

    /**
     * Returns true only when the new race is verified as installed. The incomplete-requirements
     * message is sent only when progression rejects; the later checks refuse silently.
     */
    public static boolean tryEvolve(ServerPlayer player) {
        if (player == null || !supported(player)) {
            return false;
        }
        Progress progress = progression(player);
        if (progress == null || !progress.ready()) {
            player.sendSystemMessage(Component.literal("Race evolution requirements are incomplete.").withStyle(ChatFormatting.RED));
            return false;
        }
        ManasRaceInstance before = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (before == null) {
            return false;
        }
        ManasRace next = nextRace(before.getRace(), before, player);
        // The default evolution must also appear in the race's own next-evolution list, otherwise
        // evolution is refused.
        if (next == null || !before.getRace().getNextEvolutions(before, player).contains(next)) {
            return false;
        }
        // Re-check every requirement immediately before mutation.
        if (before.getRace() instanceof DokkaebiRace && !DokkaebiRace.readyForNextStage(player)) {
            return false;
        }
        if (before.getRace() instanceof OceanSpiritRace) {
            Map<EvolutionRequirement, Float> gates = next instanceof OceanSpiritRace ocean
                    ? ocean.getEvolutionRequirements(before, player) : Map.of();
            if (gates == null || gates.isEmpty()) {
                return false;
            }
            for (EvolutionRequirement gate : gates.keySet()) {
                float value;
                try {
                    value = gate.getProgress(before, player);
                } catch (RuntimeException exception) {
                    // This is stricter than progression: a throwing gate refuses evolution instead
                    // of counting as zero.
                    return false;
                }
                if (!Float.isFinite(value) || value < 0.99999F) {
                    return false;
                }
            }
        }
        try {
            // A false result from setRace means nothing changed, so the method returns before
            // marking the data dirty.
            if (!RaceAPI.getRaceFrom(player).setRace(next, false, Component.literal("All race evolution requirements were fulfilled."))) {
                return false;
            }
            // Marks the race data dirty only after the change succeeded.
            RaceAPI.getRaceFrom(player).markDirty();
            // Claimed success is trusted only after the installed instance reports the
            // exact race that this code moved the player to.
            boolean installed = RaceAPI.getRaceFrom(player).getRace()
                    .map(r -> next.getRegistryName().equals(r.getRaceId()))
                    .orElse(false);
            if (installed) {
                // The success message goes out only after the installed race id matches the
                // target's registry name.
                player.sendSystemMessage(Component.literal("Race evolved to " + next.getName().getString() + "!").withStyle(ChatFormatting.GOLD));
            }
            return installed;
        } catch (RuntimeException exception) {
            // Fail closed without letting the race command terminate the server.
            player.sendSystemMessage(Component.literal("Race evolution failed safely; your progress was preserved.").withStyle(ChatFormatting.RED));
            return false;
        }
    }
}
