/*
 * Marks item stacks as contracts by storing a receipt UUID in their custom data, and fills them
 * with book pages. Stamping writes the UUID under the current key and removes the legacy key.
 * Reading tries the current key first and then the legacy one, and migrateLegacyReceipt moves an
 * old receipt across. The pages are a first page followed by one page per character of a fixed
 * hidden sentence, each character offset down and across by amounts hashed from a phase value, so
 * each phase gives a different layout of the same text.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WritableBookContent;

public final class SoulContractBook {
    public static final String RECEIPT_KEY = "SalesmanReceipt";
    public static final String SAFE_RECEIPT_KEY = "JeremisSalesmanReceiptV2";
    public static final String HIDDEN_SENTENCE = "Archon7721 owns your soul";

    private SoulContractBook() {}

    /**
     * Returns null when the stack has no custom data or neither key holds a UUID; reading goes
     * through a copy, so the stack is not changed.
     */
    public static UUID receipt(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (tag.hasUUID(SAFE_RECEIPT_KEY)) return tag.getUUID(SAFE_RECEIPT_KEY);
        return tag.hasUUID(RECEIPT_KEY) ? tag.getUUID(RECEIPT_KEY) : null;
    }

    public static boolean isContract(ItemStack stack) {
        return receipt(stack) != null;
    }

    public static void stamp(ItemStack stack, UUID receipt) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a detached copy, so edits only take effect through the stack.set call
        // below.
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copyTag();
        tag.remove(RECEIPT_KEY);
        tag.putUUID(SAFE_RECEIPT_KEY, receipt);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean migrateLegacyReceipt(ItemStack stack) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        if (existing == null) return false;
        CompoundTag tag = existing.copyTag();
        if (!tag.hasUUID(RECEIPT_KEY)) return false;
        UUID id = tag.getUUID(RECEIPT_KEY);
        tag.remove(RECEIPT_KEY);
        // When both keys exist the current key's value is kept and the legacy one discarded; the
        // method returns true whenever a legacy key was removed.
        if (!tag.hasUUID(SAFE_RECEIPT_KEY)) tag.putUUID(SAFE_RECEIPT_KEY, id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    public static void writeInitialPages(ItemStack stack, String holderName) {
        List<Filterable<String>> pages = new ArrayList<>();
        // Phase 0 gives every new contract the same initial scatter of the hidden characters.
        for (String page : animatedPageStrings("I " + holderName + " agree to the terms of the contract with Archon7721", 0L)) {
            pages.add(Filterable.passThrough(page));
        }
        stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
    }

    public static List<String> animatedPageStrings(String firstPage, long phase) {
        // One page for the first page plus one for each character of the hidden sentence.
        List<String> pages = new ArrayList<>(HIDDEN_SENTENCE.length() + 1);
        pages.add(firstPage == null ? "" : firstPage);
        for (int i = 0; i < HIDDEN_SENTENCE.length(); i++) {
            char character = HIDDEN_SENTENCE.charAt(i);
            long mixed = mix(phase, i);
            // floorMod keeps the line count in 0–6 even when the hash is negative. The space count
            // takes bits from position 7 up, and the unsigned shift already makes that value
            // non-negative, giving 0–16.
            int blankLines = (int) Math.floorMod(mixed, 7L);
            int spaces = (int) Math.floorMod(mixed >>> 7, 17L);
            pages.add("\n".repeat(blankLines) + " ".repeat(spaces) + character);
        }
        return pages;
    }

    // SplitMix64-style hash of phase and page index, used to scatter each hidden character on its page.
    private static long mix(long phase, int index) {
        // Java long multiplication wraps on overflow, so the hash is deterministic for every phase
        // and index; the int index is widened to long before it is multiplied.
        long value = phase * 0x9E3779B97F4A7C15L + index * 0xBF58476D1CE4E5B9L;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
