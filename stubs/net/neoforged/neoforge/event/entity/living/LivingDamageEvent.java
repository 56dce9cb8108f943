// Stand-in for NeoForge's LivingDamageEvent: Pre fires with the damage about to reach health
// (settable), Post after health was changed.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float originalDamage) {
        super(entity);
        this.source = source;
        this.originalDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }

    public static class Pre extends LivingDamageEvent {
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
        }

        /**
         * NeoForge's Pre also has setNewDamage, but this stub has no setter, so listeners cannot
         * change the damage.
         */
        public float getNewDamage() { return newDamage; }
    }

    public static class Post extends LivingDamageEvent {
        private final float newDamage;
        private final float absorbed;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage, float absorbed) {
            super(entity, source, originalDamage);
            this.newDamage = newDamage;
            this.absorbed = absorbed;
        }

        public float getNewDamage() { return newDamage; }
    }
}
