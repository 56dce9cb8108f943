// Stand-in for Minecraft's NeutralMob: a mob that gets angry at whoever hurts it.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int ticks);
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID target);
    void startPersistentAngerTimer();
    void setTarget(LivingEntity target);
    LivingEntity getTarget();

    default boolean isAngry() { return getRemainingPersistentAngerTime() > 0; }
    default void stopBeingAngry() {
        setTarget(null);
        setPersistentAngerTarget(null);
        setRemainingPersistentAngerTime(0);
    }
    default boolean isAngryAt(LivingEntity entity) { return entity.getUUID().equals(getPersistentAngerTarget()); }
    default void forgetCurrentTargetAndRefreshUniversalAnger() { stopBeingAngry(); }
}
