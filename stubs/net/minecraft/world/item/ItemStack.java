// Stand-in for Minecraft's ItemStack: an item, a count, damage, enchantments (id to level) and data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Damage and enchantment levels live in plain fields beside the component map here, where the game
 * keeps both as data components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<ResourceLocation, Integer> enchantments = new java.util.LinkedHashMap<>();
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) components.putAll(this.item.properties().components);
    }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, LivingEntity entity) { if (!(entity instanceof Player p && p.isCreative())) shrink(n); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.components.clear();
        out.components.putAll(components);
        out.damage = damage;
        out.enchantments.putAll(enchantments);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(Holder<Item> other) { return getItem() == other.value(); }
    /**
     * Reads the item's default, so a max stack size component set on the stack is ignored here,
     * where the game reads the component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, java.util.function.UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /**
     * Both read the item's own maximum, so a max damage component set on the stack is ignored
     * here, where the game reads the component.
     */
    public boolean isDamageableItem() { return getItem().getMaxDamage() > 0; }
    public int getMaxDamage() { return getItem().getMaxDamage(); }
    /**
     * No Unbreaking enchantment or unbreakable component lowers or stops the wear here, as they do
     * in the game.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || entity instanceof Player p && p.isCreative()) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            damage = 0;
            entity.onEquippedItemBroken(broken, slot);
        }
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }
    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public boolean hurtEnemy(LivingEntity target, Player attacker) { return hurtEnemy(target, (LivingEntity) attacker); }
    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        boolean used = getItem().hurtEnemy(this, target, attacker);
        if (used) getItem().postHurtEnemy(this, target, attacker);
        return used;
    }
    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) { if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected); }
    public void onCraftedBy(Level level, Player player, int amount) { getItem().onCraftedBy(this, level, player); }
    public ItemAttributeModifiers getAttributeModifiers() { return getItem().getDefaultAttributeModifiers(); }

    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    /**
     * Plain bracketed text with no rarity colour or hover tooltip, both of which the game's
     * version adds.
     */
    public Component getDisplayName() { return Component.literal("[" + getHoverName().getString() + "]"); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    public Rarity getRarity() { return getItem().getRarity(); }
    public boolean isEnchanted() { return !enchantments.isEmpty(); }
    public void enchant(ResourceLocation enchantment, int level) { enchantments.put(enchantment, level); }

    /**
     * Writes only the id, count, damage, enchantment levels and custom data, dropping every other
     * component the game's codec keeps; an empty stack is written too, where the game throws.
     */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        if (damage > 0) tag.putInt("damage", damage);
        if (!enchantments.isEmpty()) {
            net.minecraft.nbt.CompoundTag levels = new net.minecraft.nbt.CompoundTag();
            enchantments.forEach((id, level) -> levels.putInt(id.toString(), level));
            tag.put("enchantments", levels);
        }
        net.minecraft.world.item.component.CustomData data = get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("custom_data", data.copyTag());
        return tag;
    }

    /** An unknown or missing item gives EMPTY. */
    public static ItemStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        stack.damage = tag.getInt("damage");
        net.minecraft.nbt.CompoundTag levels = tag.getCompound("enchantments");
        for (String key : levels.getAllKeys()) stack.enchant(ResourceLocation.parse(key), levels.getInt(key));
        if (tag.contains("custom_data")) stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag.getCompound("custom_data")));
        return stack;
    }
    public static java.util.Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag tag) {
        ItemStack stack = tag instanceof net.minecraft.nbt.CompoundTag c ? parseOptional(registries, c) : EMPTY;
        return stack.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(stack);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        // Enchantments are left out of this check, while the game compares them along with the
        // other components.
        return a.getItem() == b.getItem() && a.damage == b.damage && Objects.equals(a.components, b.components);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        return getCount() + " " + id;
    }
}
