// Stand-in for Minecraft's Item: its properties and the hooks the game calls (defaults do nothing, as in the game).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }
    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    public Rarity getRarity() { return properties.rarity; }
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return properties.attributeModifiers; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        // The game turns slashes in the path into dots; here a path with folders keeps them.
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** Food is eaten over its eating time; other items do nothing by default. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (properties.food == null) return InteractionResultHolder.pass(stack);
        // Starts eating even when full; the game starts only if the player can eat, or the food
        // can always be eaten, and fails otherwise.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) { }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only uses up one item; the game also gives the eater the food's nutrition and
        // saturation.
        if (properties.food != null) stack.consume(1, entity);
        return stack;
    }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return properties.food != null ? properties.food.eatDurationTicks() : 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return properties.food != null ? UseAnim.EAT : UseAnim.NONE; }
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { }
    /**
     * The game's default damages an item with a tool component when mining and returns true; here
     * it is always false.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) { return false; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) { }
    public void onCraftedBy(ItemStack stack, Level level, Player player) { }

    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? "unregistered_item" : id.toString(); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;
        ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;
        ResourceKey<JukeboxSong> jukeboxSong;
        net.minecraft.world.food.FoodProperties food;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties attributes(ItemAttributeModifiers modifiers) { attributeModifiers = modifiers; return this; }
        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) { jukeboxSong = song; return this; }
        public Properties food(net.minecraft.world.food.FoodProperties food) { this.food = food; return this; }
    }
}
