/*
 * Mystery box that, when used on the server, scans every registered item, keeps those whose
 * registry path fits the box's category, and gives the player one of them at random. The scan runs
 * on each use, so any mod's item with a matching path is a candidate. An empty pool fails and
 * keeps the box. Otherwise one box is taken outside creative, the prize id is announced, and the
 * prize goes to the inventory or is dropped when it does not fit.
 */
package com.jz.jeremistensura.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Opening it gives one random registered tool of its category. */
public final class DokkaebiMysteryBoxItem extends Item {
    /** Tools are told apart by their registry path, as every tool id names its kind. */
    public enum Category {
        SWORD, AXE, PICKAXE, SHOVEL, HOE, SCYTHE;

        /**
         * Only the path is checked, never the namespace. "diamond_pickaxe" matches PICKAXE but not
         * AXE, even though it also ends in "_axe". SCYTHE needs no underscore, so a bare path
         * "scythe" matches too.
         */
        private boolean matches(ResourceLocation id) {
            String path = id.getPath();
            return switch (this) {
                case SWORD -> path.endsWith("_sword");
                case AXE -> path.endsWith("_axe") && !path.endsWith("_pickaxe");
                case PICKAXE -> path.endsWith("_pickaxe");
                case SHOVEL -> path.endsWith("_shovel");
                case HOE -> path.endsWith("_hoe");
                case SCYTHE -> path.endsWith("scythe");
            };
        }
    }

    private final Category category;

    public DokkaebiMysteryBoxItem(Category category) {
        super(new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
        this.category = category;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns without rolling; the server-side call picks and grants the prize.
        if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.consume(stack);
        List<Item> pool = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != null && category.matches(id)) pool.add(item);
        }
        // Lower-case category name for messages, for example "pickaxe".
        String name = category.name().toLowerCase(Locale.ROOT);
        if (pool.isEmpty()) {
            server.sendSystemMessage(Component.literal("The " + name + " mystery box is empty.").withStyle(ChatFormatting.GRAY));
            return InteractionResultHolder.fail(stack);
        }
        // nextInt(size) yields 0 to size-1, so each pooled item is equally likely; the pool is
        // never empty here.
        Item chosen = pool.get(server.getRandom().nextInt(pool.size()));
        ItemStack prize = new ItemStack(chosen);
        if (!server.getAbilities().instabuild) stack.shrink(1);
        server.sendSystemMessage(Component.literal("The " + name + " mystery box held " + BuiltInRegistries.ITEM.getKey(chosen) + ".")
                .withStyle(ChatFormatting.GOLD));
        // A prize that does not fit in the inventory is dropped instead of lost.
        if (!server.getInventory().add(prize)) server.drop(prize, false);
        return InteractionResultHolder.success(stack);
    }
}
