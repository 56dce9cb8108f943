/*
 * Saves its holder once per cooldown from a blow that would kill them. onTakenDamage lowers the
 * damage so one health point remains, records the survival and the next ready time in the skill
 * instance's tag, and adds a permanent attack modifier. It also records the inspiration's end time
 * in the player's persistent data. tickTemporaryInspiration must be called regularly from outside
 * to remove that modifier once the time passes. The static counters for demon lord seed kills and
 * fatal survivals live in the same skill tag.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Once a minute a killing blow leaves the holder at 1 health and inspires them (+20% attack for 10 s). */
public class DivineBlessingSkill extends Skill {
    /**
     * TAG_* keys live in the skill instance's tag. INSPIRED_UNTIL lives in the player's persistent
     * data, so the static tick can read it without a skill instance.
     */
    private static final String TAG_SEED_KILLS = "DemonLordSeedKills";
    private static final String TAG_FATAL_SURVIVALS = "FatalSurvivals";
    private static final String TAG_READY_AT = "BlessingReadyAt";
    private static final String INSPIRED_UNTIL = "JeremisDivineInspirationUntil";
    private static final ResourceLocation INSPIRATION = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "divine_inspiration");

    public DivineBlessingSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Every branch returns true, so this method adjusts the damage amount but never cancels the
     * hit.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return true;
        }
        long now = player.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // A blow counts as fatal when it is at least health plus absorption. A fresh tag reads
        // BlessingReadyAt as 0, so the first fatal blow always triggers.
        if (amount.get() < player.getHealth() + player.getAbsorptionAmount() || tag.getLong(TAG_READY_AT) > now) {
            return true;
        }
        // With health 6, absorption 2 and incoming damage 10, the damage becomes 7 and leaves 1
        // health. The clamp at 0 covers totals below 1.
        amount.set(Math.max(0.0F, player.getHealth() + player.getAbsorptionAmount() - 1.0F));
        tag.putInt(TAG_FATAL_SURVIVALS, tag.getInt(TAG_FATAL_SURVIVALS) + 1);
        // 1200 ticks is 60 seconds before the blessing can trigger again.
        tag.putLong(TAG_READY_AT, now + 1200L);
        instance.addMasteryPoint(player);
        instance.markDirty();
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // ADD_MULTIPLIED_TOTAL with 0.2 multiplies final attack damage by 1.2. Because the
            // modifier id is fixed, repeated triggers replace it rather than stack.
            attack.addOrReplacePermanentModifier(new AttributeModifier(INSPIRATION, 0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // 200 ticks is 10 seconds. The modifier itself is permanent and disappears only when
        // tickTemporaryInspiration removes it.
        player.getPersistentData().putLong(INSPIRED_UNTIL, now + 200L);
        NewSkillSupport.send(player, "Divine Blessing: you are spared, and inspired.", ChatFormatting.GOLD);
        return true;
    }

    public static void tickTemporaryInspiration(ServerPlayer player) {
        long until = player.getPersistentData().getLong(INSPIRED_UNTIL);
        // A missing key reads as 0, meaning no inspiration is active. After expiry the key is
        // removed, so the cleanup and the message happen once.
        if (until <= 0L || player.level().getGameTime() < until) {
            return;
        }
        player.getPersistentData().remove(INSPIRED_UNTIL);
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(INSPIRATION) != null) {
            attack.removeModifier(INSPIRATION);
        }
        player.displayClientMessage(Component.literal("Divine inspiration fades.").withStyle(ChatFormatting.GRAY), true);
    }

    public static void recordDemonLordSeedKill(ManasSkillInstance instance) {
        // Read-increment-write on the skill tag, marked dirty so the count is kept.
        // getDemonLordSeedKillCount reads the same key back.
        instance.getOrCreateTag().putInt(TAG_SEED_KILLS, instance.getOrCreateTag().getInt(TAG_SEED_KILLS) + 1);
        instance.markDirty();
    }

    public static int getDemonLordSeedKillCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_SEED_KILLS);
    }

    public static int getFatalSurvivalCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_FATAL_SURVIVALS);
    }
}
