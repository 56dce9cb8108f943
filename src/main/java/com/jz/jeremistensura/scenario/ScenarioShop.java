/*
 * Keeps the Bag's world-wide state as SavedData on the overworld: numbered player listings, unpaid
 * proceeds per seller, and the next listing number. open first pays the viewer any proceeds owed,
 * then builds menu rows for catalog items priced in Coins, insurance, and every listing. Menu
 * clicks come back through handle, which runs the purchase and reopens the menu.
 * createPlayerListing takes the goods from the seller at once, so the listing itself carries them.
 * buyListing charges the buyer in the listing's currency, books proceeds, delivers the goods and
 * pays an online seller straight away, while insurance counts live in each player's persistent
 * data rather than here.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.ScenarioShopItemRules;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Bag: Coin items, Scenario Revival Insurance and the Player Shop. A listing holds what it sells
 * until bought; unpaid proceeds wait in saved data until the seller next opens the Bag.
 */
public final class ScenarioShop extends SavedData {
    /**
     * Name of the saved-data file in the overworld's data storage.
     */
    private static final String FILE = "jeremis_tensura_player_shop";
    private static final Factory<ScenarioShop> FACTORY = new Factory<>(ScenarioShop::new, ScenarioShop::load);
    /**
     * One Coin is worth 10 EP: selling 50 Coins asks 500 EP, and selling 95 EP asks floor(9.5) = 9
     * Coins.
     */
    private static final double EP_PER_COIN = 10.0D;
    private static final long INSURANCE_PRICE = 5_000L;
    private static final String PERSISTED = "PlayerPersisted";
    private static final String INSURANCE = "JeremisScenarioRevivalInsurance";

    /**
     * amount counts Coins, EP or items depending on kind, and price is in the other currency: coin
     * listings are priced in EP, while EP and item listings are priced in Coins.
     */
    private record Listing(int number, UUID seller, String sellerName, String kind, double amount, String item, double price) {
        String currency() { return kind.equals("coins") ? "EP" : "Coins"; }
        /**
         * For example, an item listing of amount 3 reads "3 x minecraft:diamond", and a coin
         * listing of 50 reads "50 Coins".
         */
        String goods() { return kind.equals("item") ? (long) amount + " x " + item : Math.round(amount) + (kind.equals("coins") ? " Coins" : " EP"); }
    }

    /**
     * Keyed by listing number; insertion order is kept, so the menu shows listings oldest first.
     */
    private final Map<Integer, Listing> listings = new LinkedHashMap<>();
    /**
     * Per seller: index 0 holds Coins owed and index 1 holds EP owed, summed over sales until
     * payProceeds removes the entry.
     */
    private final Map<UUID, double[]> proceeds = new LinkedHashMap<>();
    /**
     * Only ever incremented, and it is saved and loaded, so a sold listing's number is not handed
     * out again.
     */
    private int nextNumber = 1;

    private static ScenarioShop data(MinecraftServer server) {
        // The first call loads the file through load or builds an empty shop; later calls return
        // that same instance, so every method shares one state.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public static int open(ServerPlayer player) {
        ScenarioShop shop = data(player.getServer());
        // Paid before the rows are built, so the balance shown already includes the proceeds.
        payProceeds(player, shop);
        List<TensuraListMenu.Entry> rows = new ArrayList<>();
        ScenarioShopItemRules.prices("coins").forEach((id, price) -> {
            if (ScenarioShopItemRules.isAllowed(id)) rows.add(new TensuraListMenu.Entry("Buy " + id, Math.round(price) + " Coins",
                    "shop|buy|item|" + id, id.toString()));
        });
        rows.add(new TensuraListMenu.Entry("Scenario Revival Insurance", INSURANCE_PRICE + " Coins: survive one death during a scenario (owned: "
                + insurance(player) + ")", "shop|buy|insurance", "minecraft:totem_of_undying"));
        for (Listing listing : shop.listings.values()) {
            rows.add(new TensuraListMenu.Entry("#" + listing.number() + " " + listing.goods() + " from " + listing.sellerName(),
                    Math.round(listing.price()) + " " + listing.currency(), "shop|buy|listing|" + listing.number(), "minecraft:chest"));
        }
        // Returns 1 as a command success count.
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Bag", "Balance: " + CoinManager.balance(player) + " Coins", "shop", rows);
        return 1;
    }

    /** Takes what is sold from the seller now and lists it. */
    public static int createPlayerListing(ServerPlayer player, String kind, double amount, String itemId) {
        // A null kind becomes "", which falls through to the default refusal.
        String type = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
        double price;
        String item = "";
        switch (type) {
            case "coins" -> {
                // Whole coins only: 12.7 becomes 12, and amount is overwritten so the listing
                // records 12.
                long coins = (long) Math.floor(amount);
                if (coins < 1 || CoinManager.balance(player) < coins) return refuse(player, "You don't have " + coins + " Coins to sell.");
                CoinManager.add(player, -coins);
                amount = coins;
                price = coins * EP_PER_COIN;
            }
            case "ep" -> {
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                // The 10 EP minimum keeps the price at 1 Coin or more; the EP amount itself may
                // stay fractional.
                if (amount < EP_PER_COIN || existence.getEP() < amount) return refuse(player, "You don't have " + Math.round(amount) + " EP to sell (at least " + (long) EP_PER_COIN + ").");
                existence.setEP(existence.getEP() - amount);
                existence.markDirty();
                price = Math.floor(amount / EP_PER_COIN);
            }
            case "item" -> {
                ResourceLocation id = ResourceLocation.tryParse(itemId);
                Optional<Item> found = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                if (found.isEmpty() || !ScenarioShopItemRules.isAllowed(id)) return refuse(player, "That item can't be sold in the Bag.");
                double each = ScenarioShopItemRules.price(id, "coins");
                if (each <= 0) return refuse(player, "That item has no Coin price yet. An operator sets one with /jeremistensura shop price.");
                // A fractional amount is truncated; the carried count is checked before any items
                // are removed.
                int count = (int) amount;
                if (player.getInventory().countItem(found.get()) < count) return refuse(player, "You don't carry " + count + " x " + id + ".");
                removeItems(player, found.get(), count);
                item = id.toString();
                // For example, an each price of 25 and a count of 4 give a price of 100 Coins.
                price = each * count;
            }
            default -> {
                return refuse(player, "You can sell coins, ep or item.");
            }
        }
        ScenarioShop shop = data(player.getServer());
        // Takes the current number, then advances it for the next listing.
        Listing listing = new Listing(shop.nextNumber++, player.getUUID(), player.getGameProfile().getName(), type, amount, item, price);
        shop.listings.put(listing.number(), listing);
        // Marks the data so storage writes it at the next save.
        shop.setDirty();
        player.sendSystemMessage(Component.literal("Listed #" + listing.number() + ": " + listing.goods() + " for "
                + Math.round(price) + " " + listing.currency() + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static void reloadCatalog() {
        ScenarioShopItemRules.reload();
    }

    public static int setPrice(CommandSourceStack source, ResourceLocation itemId, String currency, double amount) {
        // Accepts "coins" in any letter case.
        if (!"coins".equalsIgnoreCase(currency)) {
            source.sendFailure(Component.literal("Bag prices are in coins."));
            return 0;
        }
        if (!BuiltInRegistries.ITEM.containsKey(itemId) || !ScenarioShopItemRules.isAllowed(itemId)) {
            source.sendFailure(Component.literal("That item can't be sold in the Bag: " + itemId));
            return 0;
        }
        // A failed write is reported to the source and returns 0, and no success message is sent.
        try {
            ScenarioShopItemRules.setPrice(itemId, "coins", amount);
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Couldn't save the price: " + exception.getMessage()));
            return 0;
        }
        // With true, the success message is also broadcast to operators.
        source.sendSuccess(() -> Component.literal("Set the Bag price of " + itemId + " to " + Math.round(amount) + " Coins."), true);
        return 1;
    }

    /** Uses up one Scenario Revival Insurance, leaving the player at half health. */
    public static boolean consumeScenarioRevivalInsurance(ServerPlayer player) {
        int owned = insurance(player);
        // With none owned, nothing changes and false is returned.
        if (owned <= 0) return false;
        setInsurance(player, owned - 1);
        // Health becomes half of the maximum, but never below 1: a maximum of 20 gives 10.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        player.sendSystemMessage(Component.literal("[Bag] Scenario Revival Insurance saved you from death (" + (owned - 1) + " left).")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Menu rows of the Bag: "shop|buy|item|&lt;id&gt;", "shop|buy|insurance", "shop|buy|listing|&lt;n&gt;". */
    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("shop|buy|")) return false;
        // The limit of 4 keeps everything after the third bar whole in parts[3]. The guaranteed
        // prefix always yields at least three parts, so parts[2] exists.
        String[] parts = action.split("\\|", 4);
        switch (parts[2]) {
            case "insurance" -> {
                if (pay(player, INSURANCE_PRICE)) {
                    setInsurance(player, insurance(player) + 1);
                    player.sendSystemMessage(Component.literal("[Bag] Bought Scenario Revival Insurance.").withStyle(ChatFormatting.GREEN));
                }
            }
            case "item" -> buyItem(player, parts.length > 3 ? ResourceLocation.tryParse(parts[3]) : null);
            case "listing" -> buyListing(player, parts.length > 3 ? parts[3] : "");
            // Unknown actions return false without reopening the menu.
            default -> { return false; }
        }
        // Reopens the menu even after a refused purchase, so the balance and listings shown are
        // current.
        open(player);
        return true;
    }

    private static void buyItem(ServerPlayer player, ResourceLocation id) {
        Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        double price = id == null ? 0 : ScenarioShopItemRules.price(id, "coins");
        // Checks short-circuit left to right, so pay charges Coins only after the item, price and
        // allow checks pass; a fractional price is rounded to whole Coins.
        if (item.isEmpty() || price <= 0 || !ScenarioShopItemRules.isAllowed(id) || !pay(player, Math.round(price))) return;
        give(player, new ItemStack(item.get()));
        player.sendSystemMessage(Component.literal("[Bag] Bought " + id + ".").withStyle(ChatFormatting.GREEN));
    }

    private static void buyListing(ServerPlayer player, String number) {
        ScenarioShop shop = data(player.getServer());
        // At most 9 digits, so parseInt cannot overflow; any other text is treated as a missing
        // listing.
        Listing listing = number.matches("\\d{1,9}") ? shop.listings.get(Integer.parseInt(number)) : null;
        if (listing == null) {
            refuse(player, "That listing is gone.");
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Coin listings are paid in EP taken from the buyer; all other kinds are paid in Coins
        // through pay.
        if (listing.kind().equals("coins")) {
            if (existence.getEP() < listing.price()) {
                refuse(player, "You need " + Math.round(listing.price()) + " EP.");
                return;
            }
            existence.setEP(existence.getEP() - listing.price());
            existence.markDirty();
        } else if (!pay(player, Math.round(listing.price()))) {
            return;
        }
        // Removed before delivery, so a second purchase of the same number finds it gone.
        shop.listings.remove(listing.number());
        double[] owed = shop.proceeds.computeIfAbsent(listing.seller(), ignored -> new double[2]);
        // A coin listing earns the seller EP in slot 1; EP and item listings earn Coins in slot 0.
        if (listing.kind().equals("coins")) owed[1] += listing.price();
        else owed[0] += listing.price();
        shop.setDirty();
        switch (listing.kind()) {
            case "coins" -> CoinManager.add(player, (long) listing.amount());
            case "ep" -> {
                existence.setEP(existence.getEP() + listing.amount());
                existence.markDirty();
            }
            // Item listings give one stack of the listed count, but only if the stored id still
            // resolves to an item.
            default -> BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(listing.item()))
                    .ifPresent(item -> give(player, new ItemStack(item, (int) listing.amount())));
        }
        player.sendSystemMessage(Component.literal("[Bag] Bought listing #" + listing.number() + ": " + listing.goods() + ".").withStyle(ChatFormatting.GREEN));
        // An online seller is paid now; an offline seller's proceeds wait until that seller next
        // opens the Bag.
        ServerPlayer seller = player.getServer().getPlayerList().getPlayer(listing.seller());
        if (seller != null) payProceeds(seller, shop);
    }

    private static void payProceeds(ServerPlayer seller, ScenarioShop shop) {
        double[] owed = shop.proceeds.remove(seller.getUUID());
        if (owed == null) return;
        shop.setDirty();
        // Coins are floored when paid: 12.9 owed pays 12.
        if (owed[0] > 0) CoinManager.add(seller, (long) Math.floor(owed[0]));
        if (owed[1] > 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(seller);
            existence.setEP(existence.getEP() + owed[1]);
            existence.markDirty();
        }
        seller.sendSystemMessage(Component.literal("[Bag] Your listings sold: " + Math.round(owed[0]) + " Coins and "
                + Math.round(owed[1]) + " EP paid.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Refuses without charging when the balance is short.
     */
    private static boolean pay(ServerPlayer player, long coins) {
        if (CoinManager.balance(player) < coins) {
            refuse(player, "You need " + coins + " Coins.");
            return false;
        }
        CoinManager.add(player, -coins);
        return true;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory does not take is dropped at the player's position.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static void removeItems(ServerPlayer player, Item item, int count) {
        // Shrinks matching stacks in slot order until count is met; callers check countItem first,
        // so enough items are present.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && count > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int taken = Math.min(count, stack.getCount());
            stack.shrink(taken);
            count -= taken;
        }
    }

    private static int insurance(ServerPlayer player) {
        // A missing compound or key reads as 0.
        return player.getPersistentData().getCompound(PERSISTED).getInt(INSURANCE);
    }

    private static void setInsurance(ServerPlayer player, int owned) {
        CompoundTag root = player.getPersistentData();
        // getCompound returns a new detached tag when the key is absent, so the put below is what
        // stores it; without it, a first purchase would be lost.
        CompoundTag persisted = root.getCompound(PERSISTED);
        // Clamped so the count never goes negative.
        persisted.putInt(INSURANCE, Math.max(0, owned));
        root.put(PERSISTED, persisted);
    }

    /**
     * Returns 0, the failure result for commands.
     */
    private static int refuse(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Writes one compound per listing in map order, then the proceeds and the next number.
        ListTag saved = new ListTag();
        for (Listing listing : listings.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Number", listing.number());
            entry.putUUID("Seller", listing.seller());
            entry.putString("SellerName", listing.sellerName());
            entry.putString("Kind", listing.kind());
            entry.putDouble("Amount", listing.amount());
            entry.putString("Item", listing.item());
            entry.putDouble("Price", listing.price());
            saved.add(entry);
        }
        tag.put("Listings", saved);
        ListTag owed = new ListTag();
        proceeds.forEach((seller, amounts) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Seller", seller);
            entry.putDouble("Coins", amounts[0]);
            entry.putDouble("EP", amounts[1]);
            owed.add(entry);
        });
        tag.put("Proceeds", owed);
        tag.putInt("Next", nextNumber);
        return tag;
    }

    private static ScenarioShop load(CompoundTag tag, HolderLookup.Provider provider) {
        ScenarioShop shop = new ScenarioShop();
        ListTag saved = tag.getList("Listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            // Entries with no seller UUID are skipped.
            if (!entry.hasUUID("Seller")) continue;
            Listing listing = new Listing(entry.getInt("Number"), entry.getUUID("Seller"), entry.getString("SellerName"),
                    entry.getString("Kind"), entry.getDouble("Amount"), entry.getString("Item"), entry.getDouble("Price"));
            shop.listings.put(listing.number(), listing);
        }
        ListTag owed = tag.getList("Proceeds", Tag.TAG_COMPOUND);
        for (int i = 0; i < owed.size(); i++) {
            CompoundTag entry = owed.getCompound(i);
            if (entry.hasUUID("Seller")) shop.proceeds.put(entry.getUUID("Seller"), new double[]{entry.getDouble("Coins"), entry.getDouble("EP")});
        }
        // A missing "Next" reads as 0, so numbering restarts at 1.
        shop.nextNumber = Math.max(1, tag.getInt("Next"));
        return shop;
    }
}
