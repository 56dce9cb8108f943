// Stand-in for Minecraft's Explosion: breaks the blocks within its radius and hurts entities near it,
// posting ExplosionEvent.Start and Detonate as NeoForge does.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Breaks every block except air and bedrock inside a sphere, with no ray casting or blast
 * resistance, and hurts entities without the game's line-of-sight factor, knockback, fire or block
 * drops; the decay and trigger modes act like plain destroy.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity living ? living : null; }
    public List<BlockPos> getToBlow() { return toBlow; }

    public boolean explode() {
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this)).isCanceled()) return false;
        int r = (int) Math.ceil(radius);
        if (blockInteraction != BlockInteraction.KEEP) {
            BlockPos c = BlockPos.containing(x, y, z);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                BlockPos p = c.offset(dx, dy, dz);
                if (!level.getBlockState(p).isAir() && !level.getBlockState(p).is(Blocks.BEDROCK)) toBlow.add(p);
            }
        }
        double reach = radius * 2.0;
        List<Entity> entities = level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        DamageSource damage = level.damageSources().explosion(source, getIndirectSourceEntity());
        for (Entity e : entities) {
            double dist = Math.sqrt(e.distanceToSqr(center())) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            e.hurt(damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
        for (BlockPos p : toBlow) level.removeBlock(p, false);
        return true;
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
