// Stand-in for Minecraft's FloatGoal: keeps a mob afloat; there is no water here, so it never runs.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }

    @Override public boolean canUse() { return mob.isInWater(); }
}
