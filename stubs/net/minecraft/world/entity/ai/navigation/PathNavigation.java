// Stand-in for Minecraft's PathNavigation: walks the mob in a straight line toward a spot or an entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 destination;
    private Entity following;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Always returns true, while the game returns false when no path can be found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        destination = new Vec3(x, y, z); following = null; speedModifier = speed; return true;
    }
    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) return false;
        following = entity; destination = null; speedModifier = speed; return true;
    }
    public void stop() { destination = null; following = null; }

    public void tick() {
        Vec3 goal = following != null ? following.position() : destination;
        if (goal == null) return;
        if (following != null && following.isRemoved()) { stop(); return; }
        Vec3 delta = goal.subtract(mob.position());
        double dist = delta.horizontalDistance();
        double reach = following != null ? mob.getBbWidth() + following.getBbWidth() : 0.5;
        if (dist <= reach) { if (following == null) stop(); return; }
        double step = Math.min(dist - reach * 0.5, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        Vec3 move = new Vec3(delta.x / dist * step, 0.0, delta.z / dist * step);
        // setPos moves the mob with no collision checks, unlike the game's movement, which stops
        // at blocks.
        mob.setPos(mob.getX() + move.x, following != null ? mob.getY() : mob.getY() + Math.signum(delta.y) * Math.min(Math.abs(delta.y), step), mob.getZ() + move.z);
        mob.setYRot((float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0));
    }
}
