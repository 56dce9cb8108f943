/*
 * Wires the mod up once at load, when the loader calls the constructor with the mod event bus.
 * Each registry holder gets that bus so its entries are created during registration, and a
 * listener attaches attribute sets to the five custom living entity types. Static handler classes
 * then go on the game bus, followed by the network channels and the scenario manager. Only on the
 * physical client does it add the layer, renderer, setup and menu-screen listeners and start the
 * aura renderer.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.client.AwakeningAuraRenderer;
import com.jz.jeremistensura.client.ClientInit;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.event.DecimalEpRuleEvents;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.network.AwakeningNetwork;
import com.jz.jeremistensura.network.ClientNoticeNetwork;
import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.DemonLordEntity;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.world.entity.animal.IronGolem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/** Registers go on the mod bus, plain subscribers on the game bus; the loader registers @EventBusSubscriber classes. */
@Mod("jeremis_tensura")
public final class JeremisTensura {
    public JeremisTensura(IEventBus modEventBus) {
        ModBlocks.init(modEventBus);
        ModItems.init(modEventBus);
        ModEntities.init(modEventBus);
        ModEffects.init(modEventBus);
        ModSkills.init(modEventBus);
        ModRaces.init(modEventBus);
        ModMenus.init(modEventBus);
        // Unlike the holders above, the game rules take no bus argument.
        ModGameRules.init();
        // The mod bus fires EntityAttributeCreationEvent once during setup, and onEntityAttributes
        // answers it with one attribute set per custom living type.
        modEventBus.addListener(JeremisTensura::onEntityAttributes);

        NeoForge.EVENT_BUS.register(JeremisTensuraEvents.class);
        NeoForge.EVENT_BUS.register(DecimalEpRuleEvents.class);
        NeoForge.EVENT_BUS.register(JeremisCommand.class);
        JeremisTensuraEvents.registerArchitecturyHooks();
        AwakeningNetwork.init();
        TranscendenceProgressNetwork.init();
        ClientNoticeNetwork.init();
        ScenarioManager.init();

        // This check keeps client-only classes such as renderers and screens from being touched on
        // a dedicated server, where they cannot be loaded.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(ClientInit::onRegisterLayerDefinitions);
            modEventBus.addListener(ClientInit::onRegisterRenderers);
            modEventBus.addListener(ClientInit::onClientSetup);
            modEventBus.addListener(ClientInit::onRegisterMenuScreens);
            AwakeningAuraRenderer.init();
        }
    }

    /**
     * Each type gets the attribute set built by its own class, except the constellation
     * manifestation, which reuses the iron golem's set. A living type added to ModEntities needs
     * its own put here.
     */
    private static void onEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.NPC_INCARNATION.get(), NpcIncarnationEntity.createAttributes().build());
        event.put(ModEntities.CONSTELLATION_MANIFESTATION.get(), IronGolem.createAttributes().build());
        event.put(ModEntities.NPC_DOKKAEBI.get(), NpcDokkaebiEntity.createAttributes().build());
        event.put(ModEntities.AVATAR.get(), AvatarEntity.createAttributes().build());
        event.put(ModEntities.DEMON_LORD.get(), DemonLordEntity.createAttributes().build());
    }
}
