package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import net.minecraft.server.level.ServerPlayer;

/** A character reset undoes the cosmic awakening and the Transcendence progress. */
public final class AwakeningManager {
    private AwakeningManager() {
    }

    public static void resetCharacter(ServerPlayer player) {
        CosmicAwakeningManager.onCharacterReset(player);
        TranscendenceManager.onCharacterReset(player);
    }
}
