/*
 * Turns held writable books into soul contracts between two players and counts signed ones toward
 * an EP bonus. routeConnect sends each chat line either to offer, when it starts with "connect ",
 * or to sign. offer stamps one book with the salesman's UUID and hands it to the named player.
 * sign accepts the holder's exact first page, rewrites the pages and marks the book signed. The
 * count of signed contracts lives in the salesman's persistent data, where epGainBonus reads it.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WritableBookContent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Soul contracts: "connect NAME" turns the held book into a contract for that player, who signs by
 * saying its first page; each signed one adds 5% to the salesman's scenario EP, up to 40%.
 */
public final class SalesmanManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String CONTRACTS = "JeremisSalesmanContracts";
    private static final String SIGNED = "JeremisSalesmanSigned";

    private SalesmanManager() {
    }

    public static double epGainBonus(ServerPlayer player) {
        // Contracts times 5%, capped at 40%: 3 contracts give 0.15, and 8 or more give 0.4.
        return Math.min(0.4D, 0.05D * player.getPersistentData().getCompound(PLAYER_PERSISTED).getInt(CONTRACTS));
    }

    public static void migrateLegacyContractBooks(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Only a stack that migrateLegacyReceipt reports as changed is set back into its slot.
            if (SoulContractBook.migrateLegacyReceipt(stack)) {
                player.getInventory().setItem(slot, stack);
            }
        }
    }

    /** True when the message offered or signed a contract; the message itself still goes out. */
    public static boolean routeConnect(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String text = event.getMessage().getString().trim();
        // The prefix match ignores case; the rest, trimmed, is the exact online name to look up.
        if (text.toLowerCase(Locale.ROOT).startsWith("connect ")) {
            return offer(player, text.substring("connect ".length()).trim());
        }
        return sign(player, text);
    }

    private static boolean offer(ServerPlayer salesman, String targetName) {
        ItemStack book = salesman.getMainHandItem();
        ServerPlayer target = salesman.getServer().getPlayerList().getPlayerByName(targetName);
        // Fails without a plain writable book in the main hand or an online target by that name,
        // and fails when the target is the salesman.
        if (!book.is(Items.WRITABLE_BOOK) || SoulContractBook.isContract(book) || target == null || target == salesman) {
            return false;
        }
        // split(1) takes one book off the held stack, so a stack of books yields one contract per
        // offer.
        ItemStack contract = book.split(1);
        SoulContractBook.stamp(contract, salesman.getUUID());
        SoulContractBook.writeInitialPages(contract, target.getName().getString());
        // A full inventory drops the contract at the target instead.
        if (!target.getInventory().add(contract)) {
            target.drop(contract, false);
        }
        target.sendSystemMessage(Component.literal(salesman.getName().getString() + " offers you a soul contract. Hold it and say its first page to sign.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        salesman.sendSystemMessage(Component.literal("The contract is in " + target.getName().getString() + "'s hands.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    private static boolean sign(ServerPlayer signer, String text) {
        ItemStack contract = signer.getItemInHand(InteractionHand.MAIN_HAND);
        UUID receipt = SoulContractBook.receipt(contract);
        WritableBookContent pages = contract.get(DataComponents.WRITABLE_BOOK_CONTENT);
        // The held book must carry a receipt and non-empty pages, the chat line must equal page
        // one exactly, and the book must not be signed already.
        if (receipt == null || pages == null || pages.pages().isEmpty()
                || !pages.pages().get(0).raw().equals(text) || contract.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean(SIGNED)) {
            return false;
        }
        // The first page names the one the contract was offered to; only they can sign it.
        if (!text.startsWith("I " + signer.getName().getString() + " ")) {
            return false;
        }
        ServerPlayer salesman = signer.getServer().getPlayerList().getPlayer(receipt);
        // An offline salesman blocks sealing; the book stays unsigned and the line still counts as
        // handled, so it can be said again later.
        if (salesman == null) {
            signer.sendSystemMessage(Component.literal("The salesman must be present to seal the contract.").withStyle(ChatFormatting.GRAY));
            return true;
        }
        List<Filterable<String>> scattered = new ArrayList<>();
        for (String page : SoulContractBook.animatedPageStrings(text, signer.level().getGameTime())) {
            scattered.add(Filterable.passThrough(page));
        }
        // The book's pages are replaced by the animated pages built from the signing line and the
        // current game time.
        contract.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(scattered));
        // copyTag gives a copy, so the flag only sticks once CUSTOM_DATA is set again.
        CompoundTag data = contract.get(DataComponents.CUSTOM_DATA).copyTag();
        data.putBoolean(SIGNED, true);
        contract.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // An absent compound comes back empty and detached, so the put back is needed; the first
        // contract stores 1.
        CompoundTag persisted = salesman.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.putInt(CONTRACTS, persisted.getInt(CONTRACTS) + 1);
        salesman.getPersistentData().put(PLAYER_PERSISTED, persisted);
        signer.sendSystemMessage(Component.literal("The contract is sealed.").withStyle(ChatFormatting.DARK_PURPLE));
        salesman.sendSystemMessage(Component.literal(signer.getName().getString() + " signed your soul contract.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }
}
