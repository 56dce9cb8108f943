package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** ModItems builds the block items, so this register must be bound before the items are. */
public final class ModBlocks {
    private ModBlocks() {
    }

    /** Must stay above every holder, as in ModItems. */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    public static final DeferredHolder<Block, Block> DEMON_STONE =
            BLOCKS.register("demon_stone", () -> new Block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F)));
    public static final DeferredHolder<Block, Block> CHARRED_SOUL_ROCK =
            BLOCKS.register("charred_soul_rock", () -> new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    /** Placed only through NebulaPortalBlockItem; it cannot be broken by hand. */
    public static final DeferredHolder<Block, Block> NEBULA_PORTAL =
            BLOCKS.register("nebula_portal", () -> new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F)));
    /** Breaking it harvests the fragment (JeremisTensuraEvents.onBlockBroken). */
    public static final DeferredHolder<Block, Block> STORY_FRAGMENT =
            BLOCKS.register("story_fragment", () -> new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));

    public static void init(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
