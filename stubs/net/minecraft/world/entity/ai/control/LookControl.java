// Stand-in for Minecraft's LookControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) { this.mob = mob; }

    /**
     * Turn limits are ignored and tick turns at once, unlike the game's gradual turning.
     */
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getEyePosition()); }
    public void setLookAt(Vec3 pos) { wanted = pos; }
    public void setLookAt(double x, double y, double z) { setLookAt(new Vec3(x, y, z)); }

    public void tick() {
        if (wanted == null) return;
        Vec3 d = wanted.subtract(mob.getEyePosition());
        mob.setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        wanted = null;
    }
}
