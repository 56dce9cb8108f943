/*
 * Registers the mod's two menu types on a deferred register that joins the mod event bus through
 * init. IMenuTypeExtension.create takes a factory that also receives the opening packet's buffer,
 * so each menu constructor must read back exactly what the server wrote.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;
import com.jz.jeremistensura.gui.TensuraListMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Both menus are built on the client from the extra data the server writes on opening. */
public final class ModMenus {
    private ModMenus() {
    }

    /**
     * Declared above the holders because static fields initialise in textual order; moved below
     * them, it would still be null when they call register.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "jeremis_tensura");

    public static final DeferredHolder<MenuType<?>, MenuType<TensuraListMenu>> TENSURA_LIST_MENU =
            MENUS.register("tensura_list", () -> IMenuTypeExtension.create(TensuraListMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ScenarioRewardMenu>> SCENARIO_REWARD_MENU =
            MENUS.register("scenario_reward", () -> IMenuTypeExtension.create(ScenarioRewardMenu::new));

    public static void init(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
