// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armor slots and an offhand slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(Arrays.asList(filled(INVENTORY_SIZE)));
    public final List<ItemStack> armor = new ArrayList<>(Arrays.asList(filled(4)));
    public final List<ItemStack> offhand = new ArrayList<>(Arrays.asList(filled(1)));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private static ItemStack[] filled(int n) { ItemStack[] a = new ItemStack[n]; Arrays.fill(a, ItemStack.EMPTY); return a; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            // Merges only into main slots, in index order; the game first tries the selected
            // hotbar slot, then the offhand.
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(moved));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public int countItem(Item item) {
        int n = 0;
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (s.is(item)) n += s.getCount();
        return n;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(items.get(i), stack)) return i;
        return -1;
    }

    public void removeItem(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); return; }
    }

    public void tick() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                // Only the selected main slot gets true here; the game passes true wherever the
                // slot index equals selected in every compartment, armor and offhand included.
                if (!s.isEmpty()) s.inventoryTick(player.level(), player, i, list == items && i == selected);
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? getSelected() : offhand.get(0);
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    public void setItemBySlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> { if (slot == EquipmentSlot.MAINHAND) items.set(selected, stack); else offhand.set(0, stack); }
            case HUMANOID_ARMOR -> armor.set(slot.getIndex(), stack);
            default -> { }
        }
    }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isEmpty()) out.add(list.get(i));
            list.set(i, ItemStack.EMPTY);
        }
        return out;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }
    private int indexFor(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    public net.minecraft.nbt.ListTag save(net.minecraft.nbt.ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot).isEmpty()) continue;
            net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) getItem(slot).save(player.registryAccess());
            // Slot numbers are flat indexes 0 to 40; the game writes armor as 100 up and the
            // offhand as 150, and those numbers fall outside setItem's range here.
            tag.putByte("Slot", (byte) slot);
            list.add(tag);
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            setItem(tag.getByte("Slot"), net.minecraft.world.item.ItemStack.parseOptional(player.registryAccess(), tag));
        }
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(indexFor(slot)); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        return s.isEmpty() ? ItemStack.EMPTY : s.split(count);
    }
    /**
     * A null stack is stored as empty; the game's non-null slot lists reject null.
     */
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < getContainerSize()) listFor(slot).set(indexFor(slot), stack == null ? ItemStack.EMPTY : stack); }
    /**
     * Does nothing; the game counts changes here.
     */
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { for (List<ItemStack> list : compartments) list.replaceAll(s -> ItemStack.EMPTY); }
}
