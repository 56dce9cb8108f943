// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Most entries are plain Item objects carrying only properties, so the bow shoots nothing, flint
 * and steel lights nothing and the iron tools act as no axe, pickaxe, shovel or hoe, unlike the
 * game's own item subclasses.
 */
public class Items {
    public static final Item AIR = registerBlock("air", Blocks.AIR);
    public static final Item STONE = registerBlock("stone", Blocks.STONE);
    public static final Item DIRT = registerBlock("dirt", Blocks.DIRT);
    public static final Item GOLD_BLOCK = registerBlock("gold_block", Blocks.GOLD_BLOCK);
    public static final Item REDSTONE_BLOCK = registerBlock("redstone_block", Blocks.REDSTONE_BLOCK);
    public static final Item TORCH = registerBlock("torch", Blocks.TORCH);
    public static final Item REDSTONE_TORCH = registerBlock("redstone_torch", Blocks.REDSTONE_TORCH);
    public static final Item CHEST = registerBlock("chest", Blocks.CHEST);
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    /** Raised (blocking) while it is used. */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)) {
        @Override public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
            player.startUsingItem(hand);
            return net.minecraft.world.InteractionResultHolder.consume(player.getItemInHand(hand));
        }
        @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) { return 72000; }
        @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
    });
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    /**
     * Lacks the chance of hunger that eating the game's raw chicken gives.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword",
            new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword",
            new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item NETHERITE_SWORD = register("netherite_sword",
            new SwordItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    // The tools a mystery box of each kind can hold.
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_HOE = register("iron_hoe", new Item(new Item.Properties().durability(250)));

    private static Item registerBlock(String name, Block block) { return register(name, new BlockItem(block, new Item.Properties())); }

    private static Item register(String name, Item item) {
        if (item instanceof BlockItem blockItem) Item.BY_BLOCK.put(blockItem.getBlock(), item);
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
