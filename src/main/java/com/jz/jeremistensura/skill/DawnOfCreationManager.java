/*
 * A player has creator authority while they hold the dawn_of_creation skill and have no
 * relinquished flag in their PlayerPersisted compound. ONLINE_CREATORS caches that check for
 * online players. It is filled on login or respawn and every 20 player ticks, and emptied of a
 * player on logout or descent. censorTensuraCommand reads only the cache. confirmDescend sets the
 * flag after a typed confirmation, and nothing here clears it. The damage and drop queries use the
 * live check.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Dawn of Creation: its holder is the world's creator until they descend, for good. */
public final class DawnOfCreationManager {
    private static final ResourceLocation DAWN_OF_CREATION = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dawn_of_creation");
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String RELINQUISHED = "JeremisDawnRelinquished";
    private static final String CONFIRMATION = "confirm";
    // Online players whose authority holds, refreshed every second.
    private static final Set<UUID> ONLINE_CREATORS = new HashSet<>();

    private DawnOfCreationManager() {
    }

    public static boolean isAuthorized(ServerPlayer player) {
        // A null player never has authority.
        return player != null && SkillAPI.getSkillsFrom(player).getSkill(DAWN_OF_CREATION).isPresent();
    }

    public static boolean isRelinquished(ServerPlayer player) {
        return player != null && player.getPersistentData().getCompound(PLAYER_PERSISTED).getBoolean(RELINQUISHED);
    }

    public static boolean hasAuthority(ServerPlayer player) {
        return isAuthorized(player) && !isRelinquished(player);
    }

    public static int confirmDescend(ServerPlayer player, String confirmation) {
        if (!hasAuthority(player)) {
            player.sendSystemMessage(Component.literal("You hold no Dawn of Creation authority.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Compared case-insensitively, so "CONFIRM" also works; any other word only shows the
        // warning.
        if (!CONFIRMATION.equals(confirmation.toLowerCase(Locale.ROOT))) {
            player.sendSystemMessage(Component.literal("Descending gives up the Dawn of Creation for good. Run /jeremistensura dawn descend "
                    + CONFIRMATION + " to go on.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // getCompound yields an empty compound when none exists, so it is put back to make sure
        // the flag is stored.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.putBoolean(RELINQUISHED, true);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        // Removed at once instead of waiting for the next refresh in tickPlayer.
        ONLINE_CREATORS.remove(player.getUUID());
        // Sent to every player as a chat message, not an action-bar overlay.
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(player.getName().getString()
                + " has descended. The Dawn of Creation is over.").withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** A /tensura command that names another online creator is refused. */
    public static boolean censorTensuraCommand(ServerPlayer player, String raw) {
        // Returns at once when no creator is online.
        if (raw == null || ONLINE_CREATORS.isEmpty() || player.getServer() == null) {
            return false;
        }
        // Example: "/tensura skill Alex" splits into "tensura", "skill", "Alex". A namespaced root
        // such as "x:tensura" also matches, because only the part after the colon is compared.
        String[] parts = raw.strip().replaceFirst("^/", "").split("\\s+");
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (!root.substring(root.indexOf(':') + 1).equals("tensura")) {
            return false;
        }
        // Every argument is tried as a player name, whatever its position. A creator naming
        // themselves is not refused.
        for (int i = 1; i < parts.length; i++) {
            ServerPlayer named = player.getServer().getPlayerList().getPlayerByName(parts[i]);
            if (named != null && named != player && ONLINE_CREATORS.contains(named.getUUID())) {
                player.displayClientMessage(Component.literal("The Dawn of Creation can't be edited by anyone else.")
                        .withStyle(ChatFormatting.GOLD), true);
                // True means the command is refused.
                return true;
            }
        }
        return false;
    }

    /** True when the hit comes from a creature and the target is a creator. */
    public static boolean handleIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        // Damage with no causing entity, self-inflicted damage and damage that bypasses
        // invulnerability give false.
        return entity instanceof ServerPlayer player && source.getEntity() != null && source.getEntity() != player
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && hasAuthority(player);
    }

    public static boolean shouldSuppressDrops(LivingEntity entity) {
        return entity instanceof ServerPlayer player && hasAuthority(player);
    }

    public static void onLoginOrRespawn(ServerPlayer player) {
        if (hasAuthority(player)) {
            ONLINE_CREATORS.add(player.getUUID());
            player.sendSystemMessage(Component.literal("The Dawn of Creation answers you.").withStyle(ChatFormatting.GOLD));
        }
    }

    public static void onLogout(ServerPlayer player) {
        ONLINE_CREATORS.remove(player.getUUID());
    }

    public static void tickPlayer(ServerPlayer player) {
        // A change of authority from any source shows in the cache within 20 ticks.
        if (player.tickCount % 20 != 0) {
            return;
        }
        if (hasAuthority(player)) {
            ONLINE_CREATORS.add(player.getUUID());
        } else {
            ONLINE_CREATORS.remove(player.getUUID());
        }
    }
}
