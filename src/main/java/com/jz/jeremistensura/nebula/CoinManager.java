package com.jz.jeremistensura.nebula;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Coin balance, kept in the player's persisted data so it survives death. Balances are
 * whole Coins between 0 and {@link #MAX_BALANCE}; changes past either end are clamped.
 */
public final class CoinManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COINS = "JeremisCoins";
    public static final long MAX_BALANCE = 9_000_000_000_000_000L;

    private CoinManager() {}

    public static long balance(ServerPlayer player) {
        if (player == null) return 0L;
        return Math.max(0L, player.getPersistentData().getCompound(PLAYER_PERSISTED).getLong(COINS));
    }

    public static long set(ServerPlayer player, long value) {
        if (player == null) return 0L;
        long next = Math.max(0L, Math.min(MAX_BALANCE, value));
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        persisted.putLong(COINS, next);
        root.put(PLAYER_PERSISTED, persisted);
        return next;
    }

    public static long add(ServerPlayer player, long delta) {
        long before = balance(player);
        // Saturating add, so a huge delta cannot wrap around.
        long sum = delta > 0 && before > Long.MAX_VALUE - delta ? Long.MAX_VALUE : before + delta;
        return set(player, sum);
    }
}
