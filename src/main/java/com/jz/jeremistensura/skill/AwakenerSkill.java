/*
 * When a holder kills a victim with more max EP, the holder's max EP rises by a tenth of the gap.
 * The skill is found among the killer's learned skills. The gain is applied to their existence
 * storage, and the kill is counted in the instance tag. The holder also gets mastery and a chat
 * message.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Killing something with more max EP adds a tenth of the difference to the holder's max EP. */
public class AwakenerSkill extends Skill {
    private static final String TAG_HIGHER_EP_KILLS = "HigherEpKills";

    public AwakenerSkill() {
        super(SkillType.UNIQUE);
    }

    public static void onHigherEpKill(ServerPlayer killer, LivingEntity victim) {
        // A self-kill never counts.
        if (killer == victim) {
            return;
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(killer).getLearnedSkills()) {
            if (!(instance.getSkill() instanceof AwakenerSkill)) {
                continue;
            }
            // Example: victim 5,000 max EP, killer 3,000 gives a gain of 200.
            double gain = (EnergyHelper.getMaxEP(victim) - EnergyHelper.getMaxEP(killer)) * 0.1D;
            // Written as !(gain > 0) so that a NaN gain also stops here, along with infinite gains
            // and victims who are not stronger.
            if (!(gain > 0.0D) || !Double.isFinite(gain)) {
                return;
            }
            EnergyHelper.increaseMaxEP(killer, gain);
            TensuraStorages.getExistenceFrom(killer).markDirty();
            instance.getOrCreateTag().putInt(TAG_HIGHER_EP_KILLS, instance.getOrCreateTag().getInt(TAG_HIGHER_EP_KILLS) + 1);
            instance.addMasteryPoint(killer);
            instance.markDirty();
            NewSkillSupport.send(killer, "Awakener: defeating a stronger foe awakens " + Math.round(gain) + " max EP.", ChatFormatting.GOLD);
            // Only the first matching instance is used, so a duplicate can't grant the gain twice.
            return;
        }
    }
}
