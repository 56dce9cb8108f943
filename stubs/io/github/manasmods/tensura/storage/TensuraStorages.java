// Stand-in for Tensura's TensuraStorages: each entity's existence and each server's truly-unique skill owners.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.Existence;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TensuraStorages {
    private static final Map<Object, Map<UUID, IExistence>> EXISTENCES = new WeakHashMap<>();
    private static final Map<Object, ITrulyUnique> UNIQUES = new WeakHashMap<>();

    private TensuraStorages() {
    }

    private static Object scope(Entity entity) {
        return entity.level() != null && entity.level().getServer() != null ? entity.level().getServer() : TensuraStorages.class;
    }

    /** A new existence starts full. */
    public static IExistence getExistenceFrom(Entity entity) {
        return EXISTENCES.computeIfAbsent(scope(entity), key -> new HashMap<>()).computeIfAbsent(entity.getUUID(), id -> {
            if (!(entity instanceof LivingEntity living)) return new Existence(0, 0, 0, 0);
            return new Existence(EnergyHelper.getMaxEP(living), EnergyHelper.getMaxMagicule(living), EnergyHelper.getMaxAura(living),
                    living.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        });
    }

    public static ITrulyUnique getTrulyUniqueFrom(MinecraftServer server) {
        return UNIQUES.computeIfAbsent(server == null ? TensuraStorages.class : server, key -> new TrulyUnique());
    }

    public static ITrulyUnique getTrulyUniqueFrom(Level level) {
        return getTrulyUniqueFrom(level == null ? null : level.getServer());
    }

    private static final class TrulyUnique implements ITrulyUnique {
        private final Map<ResourceLocation, UUID> owners = new LinkedHashMap<>();

        @Override public UUID getOwner(ResourceLocation skill) { return owners.get(skill); }
        @Override public boolean hasSkill(ResourceLocation skill) { return owners.containsKey(skill); }
        @Override public void setOwner(ResourceLocation skill, UUID owner) { owners.put(skill, owner); }
        @Override public void removeSkill(ResourceLocation skill) { owners.remove(skill); }
        @Override public void markDirty() { }
    }
}
