/*
 * Builds and carries a scenario result card. On the server, open() turns the optional text fields
 * into six fixed rows, opens the menu with a server-side instance, and writes the success flag,
 * title and rows to the opening buffer. The client constructor reads them back in the same order
 * through readLines. The menu has no slots, so quick move yields an empty stack, and it stays
 * valid until closed.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.registry.ModMenus;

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
 * The result card shown when a scenario ends for a player: success or failure, then the grade,
 * requirement, progress, reward and failure lines. Its only button (0) closes it.
 */
public final class ScenarioRewardMenu extends AbstractContainerMenu {
    /**
     * Same flag that chose the first row's headline in open(); on the client it is the first value
     * read from the buffer.
     */
    private final boolean success;
    private final String title;
    /**
     * Six rows when built by open(); on the client, as many rows as the count read, in written
     * order. Both paths hold an unmodifiable list (List.of or List.copyOf).
     */
    private final List<String> lines;

    /** Client side: rebuilt from the data open() wrote. */
    public ScenarioRewardMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads run as boolean, title, then
        // count-prefixed rows, which is exactly the order open() writes them.
        this(containerId, buf.readBoolean(), buf.readUtf(), readLines(buf));
    }

    private ScenarioRewardMenu(int containerId, boolean success, String title, List<String> lines) {
        super(ModMenus.SCENARIO_REWARD_MENU.get(), containerId);
        this.success = success;
        this.title = title;
        this.lines = lines;
    }

    public static void open(ServerPlayer player, boolean success, String title, String grade, String requirement,
                            String progress, String reward, String failure) {
        // A null title becomes "" because writeUtf and Component.literal both need a real string.
        String safeTitle = title == null ? "" : title;
        // The order is fixed: a headline, then five labelled rows. text() maps null or blank to
        // "-", so a null grade gives "Grade: -". Every element is non-null, which List.of
        // requires.
        List<String> rows = List.of(
                success ? "SCENARIO CLEAR" : "SCENARIO FAILED",
                "Grade: " + text(grade),
                "Requirement: " + text(requirement),
                "Progress: " + text(progress),
                "Reward: " + text(reward),
                "Failure: " + text(failure));
        // The server instance is built from the same rows the buffer carries, so both sides hold
        // identical content.
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, opener) -> new ScenarioRewardMenu(id, success, safeTitle, rows),
                        Component.literal(safeTitle)),
                buf -> {
                    buf.writeBoolean(success);
                    buf.writeUtf(safeTitle);
                    // The count prefix tells readLines how many strings follow.
                    buf.writeVarInt(rows.size());
                    for (String row : rows) buf.writeUtf(row);
                });
    }

    private static String text(String value) {
        // isBlank also catches whitespace-only input, so "  " becomes "-".
        return value == null || value.isBlank() ? "-" : value;
    }

    private static List<String> readLines(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<String> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) rows.add(buf.readUtf());
        // Copies into an unmodifiable list, matching the List.of list on the server side.
        return List.copyOf(rows);
    }

    public boolean success() {
        return success;
    }

    public String title() {
        return title;
    }

    public List<String> lines() {
        return lines;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only button 0 is handled; any other id returns false and the click is refused.
        if (id != 0) return false;
        // Closing happens only for a server player; the client-side copy just returns true.
        if (player instanceof ServerPlayer serverPlayer) serverPlayer.closeContainer();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so there is nothing to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The card stays open wherever the player goes until it is closed.
        return true;
    }
}
