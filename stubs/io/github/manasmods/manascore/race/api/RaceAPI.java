// Stand-in for ManasCore's RaceAPI: the race registry and each entity's race storage (kept per server, by UUID).
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.api.ManasRegistry;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    public static final ResourceKey<Registry<ManasRace>> RACE_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final ManasRegistry<ManasRace> RACES = ManasRegistry.create(RACE_REGISTRY_KEY);
    private static final Map<Object, Map<UUID, RaceStorage>> STORAGES = new WeakHashMap<>();

    private RaceAPI() {
    }

    public static ManasRegistry<ManasRace> getRaceRegistry() {
        return RACES;
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() {
        return RACE_REGISTRY_KEY;
    }

    public static RaceStorage getRaceFrom(Entity entity) {
        Object scope = entity.level() != null && entity.level().getServer() != null ? entity.level().getServer() : RaceAPI.class;
        RaceStorage storage = STORAGES.computeIfAbsent(scope, key -> new HashMap<>())
                .computeIfAbsent(entity.getUUID(), id -> new RaceStorage(entity instanceof LivingEntity living ? living : null));
        if (entity instanceof LivingEntity living && storage.getOwner() != living) storage.setOwner(living);
        return storage;
    }
}
