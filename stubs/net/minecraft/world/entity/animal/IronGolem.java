// Stand-in for Minecraft's IronGolem.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    private int angerTime;
    private UUID angerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 15.0);
    }

    /**
     * Only the melee attack and retaliation goals are set here; the game also makes the golem
     * defend villages and attack hostile mobs.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
        targetSelector.addGoal(2, new HurtByTargetGoal(this));
    }


    @Override public void setRemainingPersistentAngerTime(int ticks) { angerTime = ticks; }
    @Override public void setPersistentAngerTarget(UUID target) { angerTarget = target; }
    @Override public void setTarget(LivingEntity target) { super.setTarget(target); }
    @Override public LivingEntity getTarget() { return super.getTarget(); }

    @Override
    public void aiStep() {
        super.aiStep();
        if (angerTime > 0 && --angerTime == 0) stopBeingAngry();
    }
}
