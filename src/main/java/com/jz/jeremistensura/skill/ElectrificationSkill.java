/*
 * Toggled skill that empowers the holder while switched on. onDamageEntity boosts outgoing damage
 * and slows the target. The static modifyHealing scales healing, and tickServer charges upkeep
 * once a second and refreshes speed. Both static hooks find the toggled instance by scanning the
 * player's learned skills, so outside event code must call them.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Toggled current through the body (1,000 magicules a second): speed, harder shocking hits, faster healing. */
public class ElectrificationSkill extends Skill {
    /**
     * Registry id used by ElectrificationTrainingManager to teach this skill.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "electrification");
    private static final double UPKEEP = 1_000;

    public ElectrificationSkill() {
        super(SkillType.UNIQUE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide() && instance.isToggled()) {
            // Hits grow by 20% (10 becomes 12), and the target gets Slowness II for 20 ticks.
            amount.set(amount.get() * 1.2F);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, true));
        }
        return true;
    }

    /**
     * Returns the first learned Electrification instance that is toggled on, or empty if there is
     * none.
     */
    private static Optional<ManasSkillInstance> electrified(LivingEntity entity) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (instance.getSkill() instanceof ElectrificationSkill && instance.isToggled()) {
                return Optional.of(instance);
            }
        }
        return Optional.empty();
    }

    public static float modifyHealing(ServerPlayer player, float amount) {
        // Healing is raised by a quarter while electrified, for example 4 becomes 5.
        return electrified(player).isPresent() ? amount * 1.25F : amount;
    }

    public static void tickServer(MinecraftServer server) {
        // Runs once every 20 server ticks, about once per second. The 30-tick speed effect
        // outlasts the interval, so it does not lapse between refreshes.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            electrified(player).ifPresent(instance -> {
                // When the magicules cannot be paid, the skill switches itself off and skips the
                // speed effect.
                if (!NewSkillSupport.consumeMagicules(player, UPKEEP)) {
                    instance.setToggled(false);
                    instance.markDirty();
                    NewSkillSupport.send(player, "Electrification faded: not enough magicules.", ChatFormatting.YELLOW);
                    return;
                }
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, false, true));
            });
        }
    }
}
