/*
 * Guards a single world-wide owner of this skill and a periodic refusal of that owner's death. An
 * authorized learn writes the learner as owner into the overworld's truly-unique storage. A
 * per-instance countdown in the skill tag, lowered by onTick, gates isWorldProtestProtecting.
 * Static helpers also report which skill IDs are shielded from removal and clamp cooldowns back
 * into the range the skill itself uses.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * World-exclusive: one owner (Tensura's truly-unique storage), learnt only with the evolution's flag.
 * Once every 5 minutes the world protests its owner's death.
 */
public class TheOldestDreamSkill extends Skill {
    /**
     * Identity under which the owner is recorded in the truly-unique storage.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_oldest_dream");
    /**
     * Persistent-data flag that must be present when the skill is learned; without it, no owner is
     * recorded.
     */
    private static final String AUTHORIZED = "JeremisOldestDreamAuthorized";
    private static final String TAG_PROTEST_COOLDOWN = "WorldProtestCooldown";
    /**
     * Ticks the protest stays spent: 6,000 at 20 a second is the 5 minutes.
     */
    private static final int PROTEST_COOLDOWN = 6000;
    /** Longest cooldown the skill sets itself; anything above it was put there from outside. */
    private static final int MAX_NATURAL_COOLDOWN = 6000;
    // World-exclusive skills no one may take from their holder.
    private static final Set<String> PROTECTED = Set.of("the_oldest_dream", "returner", "regressor",
            "return_by_death", "dawn_of_creation", "one_for_all");

    public TheOldestDreamSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Returning true lets onTick run so the countdown keeps going.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        int cooldown = instance.getOrCreateTag().getInt(TAG_PROTEST_COOLDOWN);
        // Stops at 0 rather than going negative, and lowers the timer by one per call.
        if (cooldown > 0) {
            instance.getOrCreateTag().putInt(TAG_PROTEST_COOLDOWN, cooldown - 1);
        }
    }

    /** An authorized learn records the learner as the world's owner and spends the flag. */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players and unflagged players learn the skill with no owner recorded.
        if (!(entity instanceof Player player) || !player.getPersistentData().getBoolean(AUTHORIZED)) {
            return;
        }
        // The flag is spent before the storage lookup, so it is used up even when no storage is
        // found.
        player.getPersistentData().remove(AUTHORIZED);
        ITrulyUnique unique = getUniqueStorageSafely(player);
        if (unique != null) {
            unique.setOwner(ID, player.getUUID());
            unique.markDirty();
        }
    }

    /**
     * Returns null when there is no server, as on the client, or when the lookup throws; callers
     * must check for null.
     */
    public static ITrulyUnique getUniqueStorageSafely(Player player) {
        if (player == null || player.getServer() == null) {
            return null;
        }
        try {
            return TensuraStorages.getTrulyUniqueFrom(player.getServer().overworld());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public static boolean isProtectedSkill(ResourceLocation id) {
        // Both the namespace and the path must match; null or another namespace gives false.
        return id != null && "jeremis_tensura".equals(id.getNamespace()) && PROTECTED.contains(id.getPath());
    }

    /** The owner's death is refused once per cooldown; the caller leaves them at 1 health. */
    public static boolean isWorldProtestProtecting(ServerLevel level, LivingEntity entity) {
        Optional<ManasSkillInstance> dream = SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.THE_OLDEST_DREAM.get());
        // No skill, or a protest still counting down, means no protection.
        if (dream.isEmpty() || dream.get().getOrCreateTag().getInt(TAG_PROTEST_COOLDOWN) > 0) {
            return false;
        }
        // The timer is rearmed before returning true, so a second lethal hit within the same
        // window goes through.
        dream.get().getOrCreateTag().putInt(TAG_PROTEST_COOLDOWN, PROTEST_COOLDOWN);
        dream.get().markDirty();
        entity.sendSystemMessage(Component.literal("The world protests: The Oldest Dream does not end here.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Brings cooldowns and the protest timer back within what the skill itself can set. */
    public static void repairExternalTimingEdits(ManasSkillInstance instance) {
        boolean changed = false;
        List<Integer> cooldowns = new ArrayList<>(instance.getCooldownList());
        for (int i = 0; i < cooldowns.size(); i++) {
            // Each cooldown is clamped into 0 to 6,000: 9,000 becomes 6,000, and −5 becomes 0.
            int clamped = Math.max(0, Math.min(MAX_NATURAL_COOLDOWN, cooldowns.get(i)));
            if (clamped != cooldowns.get(i)) {
                cooldowns.set(i, clamped);
                changed = true;
            }
        }
        int protest = instance.getOrCreateTag().getInt(TAG_PROTEST_COOLDOWN);
        if (protest < 0 || protest > PROTEST_COOLDOWN) {
            // The protest timer gets the same clamp into 0 to 6,000.
            instance.getOrCreateTag().putInt(TAG_PROTEST_COOLDOWN, Math.max(0, Math.min(PROTEST_COOLDOWN, protest)));
            changed = true;
        }
        // Writes back and marks dirty only when something changed, so instances already in range
        // are left alone.
        if (changed) {
            instance.setCoolDownList(cooldowns);
            instance.markDirty();
        }
    }
}
