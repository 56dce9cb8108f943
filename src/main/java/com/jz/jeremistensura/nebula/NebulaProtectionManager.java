package com.jz.jeremistensura.nebula;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * A Nebula's headquarters protects the blocks within 16 blocks of it: only members (and players
 * in creative mode) may use or change them, explosions leave them whole and hostile mobs do not
 * appear there.
 */
public final class NebulaProtectionManager {
    private NebulaProtectionManager() {}

    public static boolean canInteract(ServerPlayer player, BlockPos pos) {
        return canModify(player, pos);
    }

    public static boolean canModify(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.getServer() == null || player.isCreative()) return true;
        Nebula owner = headquartersAt(player.level(), pos);
        return owner == null || owner.members().contains(player.getUUID());
    }

    public static boolean canExplosionDestroy(Level level, BlockPos pos) {
        return headquartersAt(level, pos) == null;
    }

    public static boolean blockHostileSpawn(Entity entity) {
        return entity instanceof Enemy && headquartersAt(entity.level(), entity.blockPosition()) != null;
    }

    private static Nebula headquartersAt(Level level, BlockPos pos) {
        if (level == null || level.isClientSide() || level.getServer() == null) return null;
        String dimension = level.dimension().location().toString();
        for (Nebula nebula : NebulaSavedData.get(level.getServer()).all()) {
            if (NebulaManager.insideHeadquarters(nebula, dimension, pos)) return nebula;
        }
        return null;
    }
}
