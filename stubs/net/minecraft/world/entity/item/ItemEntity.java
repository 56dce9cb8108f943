// Stand-in for Minecraft's ItemEntity.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setThrower(Entity entity) { thrower = entity == null ? null : entity.getUUID(); }
    public Entity getOwner() { return thrower == null || level() == null ? null : level().getEntityByUuid(thrower); }
    public void setTarget(UUID target) { this.target = target; }

    /** A touching player takes what their inventory holds of the item once the pickup delay is over. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        // No gravity, motion or merging with nearby stacks happens here, unlike the game.
        if (item.isEmpty() || ++age >= 6000) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Nothing is read or written, so the item, age and delay are not saved, unlike the game.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
