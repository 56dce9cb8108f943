/*
 * Lets a Transcendence holder toggle a release that adds attack damage and movement speed scaled
 * by their Transcendence level. reconcileRelease, called repeatedly, charges aura at most once per
 * game second and turns the toggle off when aura runs short. It then brings the two attribute
 * modifiers in line with the current state, while resetRuntime forces both off. The modifiers use
 * fixed IDs, so repeated calls replace them rather than stack them.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Toggled, it releases the transcendent body per Transcendence level, paid with 1% of max aura a second. */
public class TranscendenceSkill extends Skill {
    private static final ResourceLocation RELEASE_ATTACK = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_release_attack");
    private static final ResourceLocation RELEASE_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_release_speed");
    /**
     * Last game second paid for, kept in the skill tag so the charge isn't taken twice within the
     * same second.
     */
    private static final String TAG_PAID_SECOND = "ReleasePaidSecond";

    public TranscendenceSkill() {
        super(SkillType.INTRINSIC);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Runs from the Transcendence ticks: pays for a release once a game second, or undoes it. */
    public static void reconcileRelease(ServerPlayer player) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.TRANSCENDENCE.get()).orElse(null);
        int level = TranscendenceManager.skillLevel(player);
        // Level 0 counts as not released even with the toggle on, so the modifiers come off.
        boolean released = instance != null && instance.isToggled() && level > 0;
        // Game times 2,400 through 2,419 all map to second 120 and share one payment.
        long second = player.level().getGameTime() / 20L;
        if (released && instance.getOrCreateTag().getLong(TAG_PAID_SECOND) != second) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            // One percent of max aura: with 50,000 max aura, each second costs 500.
            double cost = EnergyHelper.getMaxAura(player) * 0.01D;
            if (existence.getAura() < cost) {
                // Running short ends the release within this same call, so the modifiers set
                // afterwards are removed at once.
                instance.setToggled(false);
                instance.markDirty();
                released = false;
                NewSkillSupport.send(player, "Transcendence release ended: not enough aura.", ChatFormatting.YELLOW);
            } else {
                existence.setAura(existence.getAura() - cost);
                existence.markDirty();
                instance.getOrCreateTag().putLong(TAG_PAID_SECOND, second);
                instance.addMasteryPoint(player);
                instance.markDirty();
            }
        }
        set(player.getAttribute(Attributes.ATTACK_DAMAGE), RELEASE_ATTACK, released ? 0.10D * level : 0.0D);
        set(player.getAttribute(Attributes.MOVEMENT_SPEED), RELEASE_SPEED, released ? 0.05D * level : 0.0D);
    }

    /**
     * Clears the toggle and both modifiers regardless of aura or level.
     */
    public static void resetRuntime(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.TRANSCENDENCE.get()).ifPresent(instance -> {
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.markDirty();
            }
        });
        set(player.getAttribute(Attributes.ATTACK_DAMAGE), RELEASE_ATTACK, 0.0D);
        set(player.getAttribute(Attributes.MOVEMENT_SPEED), RELEASE_SPEED, 0.0D);
    }

    private static void set(AttributeInstance attribute, ResourceLocation id, double amount) {
        // Entities without the attribute are skipped.
        if (attribute == null) {
            return;
        }
        AttributeModifier current = attribute.getModifier(id);
        // A zero amount means removal, so a disabled release leaves no modifier behind.
        if (amount == 0.0D) {
            if (current != null) {
                attribute.removeModifier(id);
            }
        } else if (current == null || current.amount() != amount) {
            // ADD_MULTIPLIED_TOTAL scales the final value: at level 3, attack is multiplied by
            // 1.30 and speed by 1.15.
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
