// Stand-in for Minecraft's Player: profile, inventory, abilities, open menu, melee attack, item tossing and pickup;
// posts PlayerTickEvent and AttackEntityEvent. A dead player stays in the level until respawned.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    public boolean hasPermissions(int level) { return false; }
    public void onUpdateAbilities() { }
    public void displayClientMessage(Component message, boolean actionBar) { }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItemBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItemBySlot(slot, stack == null ? ItemStack.EMPTY : stack); }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!isDeadOrDying()) inventory.tick();
        // Unlike the game, no hunger, item cooldowns or sleeping are updated in this tick.
        if (!isDeadOrDying() && !isSpectator() && level() != null) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) item.playerTouch(this);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable()) return;
        ItemStack weapon = getMainHandItem();
        detectEquipmentUpdates();
        // Flat attack-damage attribute only: no attack-cooldown scaling, critical hits, sweeping
        // or enchantment bonus as in the game.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().playerAttack(this);
        boolean hit = target.hurt(source, damage);
        if (!hit) return;
        if (target instanceof LivingEntity living) {
            living.knockback(0.4, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
            // The game also calls the item's postHurtEnemy after this; this stub does not.
            if (!weapon.isEmpty()) weapon.hurtEnemy(living, this);
        }
        setLastHurtMob(target);
    }

    /** Posts PlayerInteractEvent.EntityInteract, then the mob's interaction. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        if (target instanceof Mob mob) return mob.interact(this, hand);
        return InteractionResult.PASS;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        // No throw velocity is given and throwRandomly is ignored; the game sets the item moving,
        // randomly or toward the look direction.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (includeThrowerName) entity.setThrower(this);
        ItemTossEvent event = NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this));
        if (event.isCanceled()) return null;
        level().addFreshEntity(entity);
        return entity;
    }

    @Override
    protected List<ItemStack> collectDeathDrops() {
        if (level() != null && level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return List.of();
        return new ArrayList<>(inventory.removeAllItems());
    }

    @Override protected void onDeathRemoved() { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only level, inventory and selected slot are stored; the game also saves experience
        // progress and total, food and abilities.
        tag.putInt("XpLevel", experienceLevel);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        experienceLevel = tag.getInt("XpLevel");
        inventory.load(tag.getList("Inventory", CompoundTag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
