// Stand-in for Minecraft's AbstractArrow: flies along its motion and hurts the first living entity it meets.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private ItemStack firedFromWeapon = ItemStack.EMPTY;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItem = pickupItem == null ? ItemStack.EMPTY : pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon == null ? ItemStack.EMPTY : firedFromWeapon.copy();
        this.pickup = Pickup.ALLOWED;
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    public void tick() {
        super.tick();
        // Counts ticks since spawn; the game counts time spent in the ground.
        if (inGround || level() == null) { if (tickCount > 1200) discard(); return; }
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        double length = motion.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(motion.scale((double) i / steps));
            for (Entity e : level().getEntities(this, getBoundingBox().move(at.subtract(position())).inflate(0.3), this::canHitEntity)) {
                if (!(e instanceof LivingEntity)) continue;
                // Matches the game's speed-times-base-damage rounding, without its random
                // critical-arrow bonus.
                float damage = (float) Math.ceil(Math.min(length * baseDamage, Integer.MAX_VALUE));
                Entity owner = getOwner();
                e.hurt(damageSources().arrow(this, owner), damage);
                discard();
                return;
            }
        }
        setPos(to);
        if (!level().getBlockState(blockPosition()).isAir()) { inGround = true; setDeltaMovement(Vec3.ZERO); return; }
        setDeltaMovement(motion.scale(0.99).add(0.0, -0.05, 0.0));
        // Flying arrows vanish after 200 ticks here; the game times out only arrows stuck in the
        // ground.
        if (tickCount > 200) discard();
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
