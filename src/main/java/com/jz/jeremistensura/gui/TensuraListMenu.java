package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * A server-built list of rows, shown by TensuraListScreen. Each row carries an action string;
 * clicking a row arrives as a menu button click with the row's index, and the action of that row
 * (never one sent by the client) goes to the handler that owns its prefix.
 */
public final class TensuraListMenu extends AbstractContainerMenu {
    public enum Kind { HUB, SCENARIO_POPUP }

    /** icon is an item id such as "minecraft:book". */
    public record Entry(String label, String detail, String action, String icon) {
    }

    private final Kind kind;
    private final String title;
    private final String subtitle;
    private final String context;
    private final List<Entry> entries;

    /** Client side: rebuilt from the data open() wrote. */
    public TensuraListMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, Kind.values()[buf.readVarInt()], buf.readUtf(), buf.readUtf(), buf.readUtf(), readEntries(buf));
    }

    private TensuraListMenu(int containerId, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        super(ModMenus.TENSURA_LIST_MENU.get(), containerId);
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.context = context;
        this.entries = entries;
    }

    /** Opens the list for the player, replacing any menu already open. */
    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        List<Entry> rows = List.copyOf(entries);
        String safeTitle = title == null ? "" : title;
        String safeSubtitle = subtitle == null ? "" : subtitle;
        String safeContext = context == null ? "" : context;
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, opener) -> new TensuraListMenu(id, kind, safeTitle, safeSubtitle, safeContext, rows),
                        Component.literal(safeTitle)),
                buf -> {
                    buf.writeVarInt(kind.ordinal());
                    buf.writeUtf(safeTitle);
                    buf.writeUtf(safeSubtitle);
                    buf.writeUtf(safeContext);
                    buf.writeVarInt(rows.size());
                    for (Entry entry : rows) {
                        buf.writeUtf(entry.label());
                        buf.writeUtf(entry.detail());
                        buf.writeUtf(entry.action());
                        buf.writeUtf(entry.icon());
                    }
                });
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<Entry> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            rows.add(new Entry(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        return List.copyOf(rows);
    }

    public Kind kind() {
        return kind;
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    /** Which page this is; CosmicAwakeningMenus.submitModifier matches against it. */
    public String context() {
        return context;
    }

    public List<Entry> entries() {
        return entries;
    }

    /** The row index is the button id. Out-of-range ids are refused. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || id < 0 || id >= entries.size()) return false;
        route(serverPlayer, entries.get(id).action());
        return true;
    }

    /** Each handler answers false for a prefix that is not its own, so they are tried in turn. */
    private static void route(ServerPlayer player, String action) {
        if (action == null || action.isEmpty() || "noop".equals(action)) return;
        if (RaceEvolutionMenus.handle(player, action)) return;
        if (CosmicAwakeningMenus.handle(player, action)) return;
        if (HubMenus.handle(player, action)) return;
        if (ScenarioTensuraMenus.handle(player, action)) return;
        if (StarStreamMenus.handle(player, action)) return;
        if (ScenarioShop.handle(player, action)) return;
        switch (action) {
            // Accepting reopens the card so the player sees the new state; declining closes it.
            case "world_accept" -> {
                if (WorldScenarioManager.accept(player) > 0) WorldScenarioManager.openScenarioCard(player);
            }
            case "world_decline" -> {
                if (WorldScenarioManager.decline(player) > 0) player.closeContainer();
            }
            case "world_cancel" -> WorldScenarioManager.cancelForPlayer(player);
            default -> { }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
