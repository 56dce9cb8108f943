/*
 * Registers the mod's entity types through one DeferredRegister that init attaches to the mod
 * event bus. Each holder builds its type lazily from a factory, a MobCategory and a hitbox size,
 * and the string passed to build repeats the registry name.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.returner.DemonLordEntity;
import com.jz.jeremistensura.skill.CosmicAuraField;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Inside Barrier and Abyssal Tentacle have no class of their own: markers their renderers draw. */
public final class ModEntities {
    private ModEntities() {
    }

    /**
     * Declared above the holders, which call register on it during static initialization.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "jeremis_tensura");

    /**
     * A player-sized 0.6 by 1.8 box in the MONSTER category, tracked by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITIES.register("npc_incarnation", () -> EntityType.Builder.<NpcIncarnationEntity>of(NpcIncarnationEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).clientTrackingRange(10).build("npc_incarnation"));
    /** Iron-golem sized, as it extends IronGolem. */
    public static final DeferredHolder<EntityType<?>, EntityType<ConstellationManifestationEntity>> CONSTELLATION_MANIFESTATION =
            ENTITIES.register("constellation_manifestation", () -> EntityType.Builder.<ConstellationManifestationEntity>of(ConstellationManifestationEntity::new, MobCategory.MISC)
                    .sized(1.4F, 2.7F).clientTrackingRange(10).build("constellation_manifestation"));
    /**
     * Shorter than a player at 1.2 high, and in MISC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcDokkaebiEntity>> NPC_DOKKAEBI =
            ENTITIES.register("npc_dokkaebi", () -> EntityType.Builder.<NpcDokkaebiEntity>of(NpcDokkaebiEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.2F).clientTrackingRange(10).build("npc_dokkaebi"));
    /**
     * The one class-backed type here without clientTrackingRange, so it keeps the builder's
     * default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DemonLordEntity>> DEMON_LORD =
            ENTITIES.register("demon_lord", () -> EntityType.Builder.<DemonLordEntity>of(DemonLordEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).build("demon_lord"));
    /**
     * Built from vanilla Marker and typed as plain Entity, so it carries no behaviour beyond a
     * marker's.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity>> INSIDE_BARRIER =
            ENTITIES.register("inside_barrier", () -> EntityType.Builder.<Entity>of(Marker::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).build("inside_barrier"));
    /**
     * The same Marker factory with a taller 0.8 by 3.0 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity>> ABYSSAL_TENTACLE =
            ENTITIES.register("abyssal_tentacle", () -> EntityType.Builder.<Entity>of(Marker::new, MobCategory.MISC)
                    .sized(0.8F, 3.0F).build("abyssal_tentacle"));
    /** Passed to HakiField.getHaki, which spawns and sizes the field itself. */
    public static final DeferredHolder<EntityType<?>, EntityType<CosmicAuraField>> COSMIC_AURA_FIELD =
            ENTITIES.register("cosmic_aura_field", () -> EntityType.Builder.<CosmicAuraField>of(CosmicAuraField::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).build("cosmic_aura_field"));
    /**
     * Player-sized like the incarnation, but in MISC rather than MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvatarEntity>> AVATAR =
            ENTITIES.register("avatar", () -> EntityType.Builder.<AvatarEntity>of(AvatarEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(10).build("avatar"));

    /**
     * Attaches the register to the bus; the holders resolve only once registration has fired.
     */
    public static void init(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }
}
