// Stand-in for Minecraft's NeutralMob.
package net.minecraft.world.entity;

import java.util.UUID;

/**
 * Unlike the game, the last attacker stays set.
 */
public interface NeutralMob {
    void setRemainingPersistentAngerTime(int ticks);
    void setPersistentAngerTarget(UUID target);
    void setTarget(LivingEntity target);
    LivingEntity getTarget();

    default void stopBeingAngry() {
        setTarget(null);
        setPersistentAngerTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
