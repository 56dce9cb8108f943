/*
 * Grants a player one Stigma authority name picked at random from a fixed list of five. The pick
 * is stored as a string in the PlayerPersisted compound, so later calls see it and grant nothing.
 */
package com.jz.jeremistensura.constellation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A random Stigma for a new Constellation or Demon King, kept until a character reset. */
public final class CosmicStigmaAuthority {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisCosmicStigmaAuthority";
    private static final List<String> AUTHORITIES = List.of(
            "Incarnation Manifestation", "Star Barrier", "Fable Recitation", "Probability Shift", "Sponsor's Descent");

    private CosmicStigmaAuthority() {}

    public static void grantRandom(ServerPlayer player) {
        if (player == null) return;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // A stored non-blank name stops a second grant, so repeated calls keep the first pick.
        if (!persisted.getString(KEY).isBlank()) return;
        // nextInt over the list size gives each of the five names an equal chance.
        String stigma = AUTHORITIES.get(player.getRandom().nextInt(AUTHORITIES.size()));
        persisted.putString(KEY, stigma);
        // Putting the compound back attaches it under PlayerPersisted even when getCompound
        // returned a new empty tag.
        root.put(PLAYER_PERSISTED, persisted);
        player.sendSystemMessage(Component.literal("[Star Stream] You obtained the Stigma authority '" + stigma + "'.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
