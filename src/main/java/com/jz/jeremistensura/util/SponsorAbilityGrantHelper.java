package com.jz.jeremistensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants an ability for good, as sponsors, scenario rewards and evolutions do: a temporary copy of
 * the skill is replaced by a permanent one.
 */
public final class SponsorAbilityGrantHelper {

    private SponsorAbilityGrantHelper() {}

    /** True when the player holds the skill permanently afterwards. An unknown id gives false. */
    public static boolean grantPermanent(ServerPlayer player, ResourceLocation skillId) {
        if (player == null || skillId == null) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> existing = storage.getSkill(skill);
        if (existing.isPresent()) {
            if (!existing.get().isTemporarySkill()) return true;
            storage.forgetSkill(skillId);
        }
        return storage.learnSkill(skill);
    }
}
