/*
 * Moves a dying player's whole inventory into the player's persistent data when they carry at
 * least one Soul Inventory item, then gives it back to the respawned player. onConfirmedDeath
 * saves each non-empty slot with its index and empties the inventory, suppressDrops reports
 * whether that saved list exists, and restoreAfterClone reads the list from the old player,
 * deletes it and places each stack on the new one. All three share the one persistent-data key, so
 * the calls must run in the order death, then clone.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A player who dies carrying a Soul Inventory keeps everything: the soul (KEY) holds it for the new body. */
public final class SoulInventoryManager {
    private static final String KEY = "JeremisSoulInventory";

    private SoulInventoryManager() {}

    public static void onConfirmedDeath(ServerPlayer player) {
        // Players without at least one Soul Inventory item are left alone, so their inventory is
        // untouched and nothing is saved.
        if (player.getInventory().countItem(ModItems.SOUL_INVENTORY.get()) <= 0) return;
        ListTag items = new ListTag();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Item", stack.save(player.registryAccess()));
            items.add(entry);
        }
        // The inventory is emptied only after every stack is serialized, so each item then exists
        // only in the saved list and not also in the inventory.
        player.getInventory().clearContent();
        player.getPersistentData().put(KEY, items);
        player.sendSystemMessage(Component.literal("[Soul Inventory] Your belongings were drawn into your soul.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** True while the dead player's belongings are held by the soul. */
    public static boolean suppressDrops(ServerPlayer player) {
        return player.getPersistentData().contains(KEY);
    }

    public static void restoreAfterClone(ServerPlayer original, ServerPlayer clone) {
        if (!original.getPersistentData().contains(KEY)) return;
        ListTag items = original.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
        // The key is removed from both the old and the new player before restoring, so the list
        // cannot be restored a second time from either one.
        original.getPersistentData().remove(KEY);
        clone.getPersistentData().remove(KEY);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(clone.registryAccess(), entry.getCompound("Item"));
            int slot = entry.getInt("Slot");
            // A stack goes back to its old slot only if that index exists and is empty; otherwise
            // it goes to any free space, and if the inventory is full it is dropped at the player.
            if (slot < clone.getInventory().getContainerSize() && clone.getInventory().getItem(slot).isEmpty()) {
                clone.getInventory().setItem(slot, stack);
            } else if (!clone.getInventory().add(stack)) {
                clone.drop(stack, false);
            }
        }
        clone.sendSystemMessage(Component.literal("[Soul Inventory] Your belongings returned with you.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
