// Stand-in for NeoForge's FinalizeSpawnEvent: a mob is being spawned (naturally, by a spawner, a command, ...);
// the host posts it before adding the mob. Cancel to stop the spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends LivingEvent implements ICancellableEvent {
    private final Mob mob;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final MobSpawnType spawnType;

    public FinalizeSpawnEvent(Mob mob, ServerLevel level, double x, double y, double z, MobSpawnType spawnType) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
    }

    @Override public Mob getEntity() { return mob; }
    public ServerLevel getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public MobSpawnType getSpawnType() { return spawnType; }
}
