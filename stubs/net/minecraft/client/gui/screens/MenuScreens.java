// Stand-in for Minecraft's MenuScreens: the screen factory type for menu types.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static void register(MenuType<?> type, ScreenConstructor<?, ?> factory) {
        SCREENS.put(type, factory);
    }

    /** The client's side of a menu the server opened: its copy is built from the extra data the server wrote. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openFor(Player serverPlayer, MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null || minecraft.player == null || !minecraft.player.getUUID().equals(serverPlayer.getUUID())) return;
        AbstractContainerMenu menu = extraData == null ? type.create(containerId, minecraft.player.getInventory())
                : type.create(containerId, minecraft.player.getInventory(), new RegistryFriendlyByteBuf(extraData.array()));
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), title));
        System.out.println("[screen] " + title.getString());
    }

    public static void closeFor(Player serverPlayer) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !minecraft.player.getUUID().equals(serverPlayer.getUUID()) || minecraft.screen == null) return;
        minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        minecraft.setScreen(null);
    }

    /** U is bounded by Screen alone so that javac can infer it for implicitly typed lambdas. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
