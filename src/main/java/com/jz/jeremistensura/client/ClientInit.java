/*
 * Static handlers for client-side registration events. They register the barrier layer definition,
 * a renderer for each mod entity type, and screens for the two mod menus. Client setup also starts
 * three client network handlers. Each handler only acts on the event passed to it.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModMenus;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class ClientInit {
	private ClientInit() {
	}

	public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// The layer must be registered here so that InsideBarrierRenderer can bake LAYER when it
		// is constructed.
		event.registerLayerDefinition(InsideBarrierRenderer.LAYER, InsideBarrierRenderer::createBodyLayer);
	}

	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(ModEntities.CONSTELLATION_MANIFESTATION.get(), ConstellationManifestationRenderer::new);
		event.registerEntityRenderer(ModEntities.NPC_INCARNATION.get(), NpcIncarnationRenderer::new);
		event.registerEntityRenderer(ModEntities.NPC_DOKKAEBI.get(), NpcDokkaebiRenderer::new);
		event.registerEntityRenderer(ModEntities.DEMON_LORD.get(), DemonLordRenderer::new);
		event.registerEntityRenderer(ModEntities.INSIDE_BARRIER.get(), InsideBarrierRenderer::new);
		event.registerEntityRenderer(ModEntities.ABYSSAL_TENTACLE.get(), AbyssalTentacleRenderer::new);
		event.registerEntityRenderer(ModEntities.COSMIC_AURA_FIELD.get(), CosmicAuraRenderer::new);
		registerAvatarRenderer(event);
	}

	private static void registerAvatarRenderer(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(ModEntities.AVATAR.get(), AvatarRenderer::new);
	}

	public static void onClientSetup(FMLClientSetupEvent event) {
		// Client setup events may run off the main thread; enqueueWork defers these network
		// registrations to the main thread.
		event.enqueueWork(() -> {
			JudgementClient.initNetwork();
			MarianaChatClient.initNetwork();
			TranscendenceProgressClient.initNetwork();
		});
	}

	public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
		// The factory casts to the concrete menu class, so the registered menu type must create
		// TensuraListMenu instances; the same holds for ScenarioRewardMenu below.
		event.register(
				ModMenus.TENSURA_LIST_MENU.get(),
				(menu, inventory, title) -> new TensuraListScreen((TensuraListMenu) menu, inventory, title)
		);
		event.register(
				ModMenus.SCENARIO_REWARD_MENU.get(),
				(menu, inventory, title) -> new ScenarioRewardScreen((ScenarioRewardMenu) menu, inventory, title)
		);
	}
}
