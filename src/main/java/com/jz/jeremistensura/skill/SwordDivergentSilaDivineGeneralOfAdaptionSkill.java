/*
 * Tracks, per player, the one foe they keep swinging at and an adaptation level from 1 to 10.
 * recordAttackAttempt raises the level, and tickAttackAdaptationStatus clears it after an idle
 * spell or shows it once a second. onDamageEntity turns the level into a damage bonus against that
 * same foe only.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Adaptor's sword evolution: +5% per swing at the same foe, up to +50%; a new foe or 5 idle seconds reset it. */
public class SwordDivergentSilaDivineGeneralOfAdaptionSkill extends Skill {
    private static final int MAX_ADAPTATION = 10;
    /**
     * Idle ticks allowed between swings; 100 ticks is 5 seconds.
     */
    private static final long LAPSE_TICKS = 100L;
    private static final Map<UUID, Adaptation> ADAPTATIONS = new HashMap<>();

    private static final class Adaptation {
        UUID target;
        int level;
        long lastSwing;
    }

    public SwordDivergentSilaDivineGeneralOfAdaptionSkill() {
        super(SkillType.ULTIMATE);
    }

    public static void recordAttackAttempt(Player player, LivingEntity target) {
        Adaptation adaptation = ADAPTATIONS.computeIfAbsent(player.getUUID(), id -> new Adaptation());
        // A new foe, or a fresh record with no target yet, starts over at 0, so the first swing at
        // it gives level 1.
        if (!target.getUUID().equals(adaptation.target)) {
            adaptation.target = target.getUUID();
            adaptation.level = 0;
        }
        // The level rises per swing rather than per hit, and stops at 10.
        adaptation.level = Math.min(MAX_ADAPTATION, adaptation.level + 1);
        adaptation.lastSwing = player.level().getGameTime();
    }

    public static void tickAttackAdaptationStatus(Player player) {
        Adaptation adaptation = ADAPTATIONS.get(player.getUUID());
        if (adaptation == null) {
            return;
        }
        // The test is strictly greater, so the entry survives exactly 100 idle ticks and lapses on
        // the 101st.
        if (player.level().getGameTime() - adaptation.lastSwing > LAPSE_TICKS) {
            ADAPTATIONS.remove(player.getUUID());
            player.displayClientMessage(Component.literal("Adaptation lapsed.").withStyle(ChatFormatting.GRAY), true);
        } else if (player.tickCount % 20 == 0) {
            player.displayClientMessage(Component.literal("Adaptation: +" + adaptation.level * 5 + "%").withStyle(ChatFormatting.AQUA), true);
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        Adaptation adaptation = ADAPTATIONS.get(entity.getUUID());
        if (!entity.level().isClientSide() && adaptation != null && target.getUUID().equals(adaptation.target)) {
            // Five percent per level: after 3 swings at the same foe, 10 damage becomes 10 × 1.15
            // = 11.5, while a different target gets no bonus.
            amount.set(amount.get() * (1.0F + 0.05F * adaptation.level));
        }
        return true;
    }

    public static void clearRuntimeTracking(UUID playerId) {
        ADAPTATIONS.remove(playerId);
    }
}
