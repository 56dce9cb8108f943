// Stand-in for Minecraft's Entity: keeps identity, position, motion, tags and persistent NBT; no physics or rendering.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new HashSet<>();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean noGravity;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    public int tickCount;
    public float fallDistance;
    public boolean noPhysics;
    public double xo, yo, zo;
    public float yRotO, xRotO;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public CompoundTag getPersistentData() { return persistentData; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }

    public void tick() { baseTick(); }
    /**
     * Burning only counts down here, unlike Minecraft, where an entity that is not fire-immune
     * also takes fire damage every second and lava, portal and other per-tick checks run.
     */
    public void baseTick() {
        xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /** Moves the entity, to another level if need be; coordinates named in the set are relative. */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        // Crossing levels moves this same object, unlike Minecraft, which creates a copy of a
        // non-player entity in the target level and removes the old one.
        if (target != level && level != null) {
            level.onEntityRemoved(this);
            setLevel(target);
            moveTo(nx, ny, nz, ny2, nx2);
            target.addDuringTeleport(this);
        } else {
            moveTo(nx, ny, nz, ny2, nx2);
        }
        return true;
    }
    /**
     * Collision is ignored here and the delta is added straight to the position, whereas Minecraft
     * clips it against blocks and entities.
     */
    public void move(MoverType type, Vec3 delta) { setPos(position.add(delta)); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    public float getYRot() { return yRot; }
    public void setYRot(float v) { this.yRot = v; }
    public float getXRot() { return xRot; }
    public void setXRot(float v) { this.xRot = v; }
    public void setYHeadRot(float v) { }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0), g = -yRot * (Math.PI / 180.0);
        return new Vec3(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { this.noGravity = v; }
    public float getBbWidth() { return type == null ? 0.6F : type.getWidth(); }
    public float getBbHeight() { return type == null ? 1.8F : type.getHeight(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean v) { this.customNameVisible = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { this.invulnerable = v; }
    /**
     * Fire immunity and creative-mode sources are not considered here, unlike Minecraft, where a
     * fire-immune entity is also invulnerable to fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { this.silent = v; }
    public boolean isSpectator() { return false; }
    private boolean shiftKeyDown;
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    private boolean sprinting;
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Always false in this stub; Minecraft tracks contact with water each tick.
     */
    public boolean isInWater() { return false; }
    public boolean isAttackable() { return true; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public boolean isAlliedTo(Entity other) { return getTeam() != null && getTeam() == other.getTeam(); }
    /**
     * No team is ever looked up, so isAlliedTo is always false here; Minecraft finds the team on
     * the scoreboard.
     */
    public net.minecraft.world.scores.PlayerTeam getTeam() { return null; }
    public net.minecraft.core.HolderLookup.Provider registryAccess() { return getServer().registryAccess(); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { this.invisible = v; }
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return invisible && !player.isSpectator(); }
    /**
     * Returns false even for level 0, unlike Minecraft, where hasPermissions compares against
     * getPermissionLevel and so grants level 0.
     */
    public boolean hasPermissions(int level) { return false; }
    public int getPermissionLevel() { return 0; }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), level() instanceof net.minecraft.server.level.ServerLevel s ? s : null,
                getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }
    public boolean is(Entity other) { return this == other; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Makes no sound here; Minecraft plays it to nearby players unless the entity is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { }


    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.onEntityRemoved(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onAddedToLevel() { }
    public void onRemovedFromLevel() { }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft writes a Pos list plus motion, rotation and flags; this stub writes separate
        // PosX, PosY and PosZ doubles and the custom name as plain text.
        tag.putDouble("PosX", getX()); tag.putDouble("PosY", getY()); tag.putDouble("PosZ", getZ());
        tag.putUUID("UUID", uuid);
        if (!persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        if (customName != null) tag.putString("CustomName", customName.getString());
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) {
        // Always reports success here, unlike Minecraft, which returns false without writing when
        // the removal reason forbids saving.
        if (type != null) tag.putString("id", String.valueOf(type.getKey()));
        saveWithoutId(tag);
        return true;
    }
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) { CompoundTag data = tag.getCompound("NeoForgeData"); for (String k : data.getAllKeys()) persistentData.put(k, data.get(k).copy()); }
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        readAdditionalSaveData(tag);
    }

    @Override public void sendSystemMessage(Component message) { }
    @Override public boolean acceptsSuccess() { return false; }
    @Override public boolean acceptsFailure() { return false; }

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position + "]"; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy;
        private final boolean save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
    }
}
