/*
 * Names four jukebox songs by registry key only; nothing is registered in code, so each key finds
 * a song only if a matching entry sits in the data registry.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.JukeboxSong;

/** Jukebox songs are a data registry, filled from data/jeremis_tensura/jukebox_song/. */
public final class ModJukeboxSongs {
    private ModJukeboxSongs() {
    }

    public static final ResourceKey<JukeboxSong> FINAL_NIGHT_VAULT = key("final_night_vault");
    public static final ResourceKey<JukeboxSong> THE_SKY_KNEELS = key("the_sky_kneels");
    public static final ResourceKey<JukeboxSong> FINAL_RECORD = key("final_record");
    public static final ResourceKey<JukeboxSong> HEAVEN_CANNOT_CHAIN_ME = key("heaven_cannot_chain_me");

    /**
     * Fixes the namespace, so "final_night_vault" becomes the id jeremis_tensura:final_night_vault
     * in the jukebox song registry.
     */
    private static ResourceKey<JukeboxSong> key(String path) {
        return ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path));
    }
}
