// Stand-in for ManasCore's SkillAPI: the skill registry and each entity's SkillStorage (kept per server, by UUID).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.api.ManasRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    public static final ResourceKey<Registry<ManasSkill>> SKILL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final ManasRegistry<ManasSkill> SKILLS = ManasRegistry.create(SKILL_REGISTRY_KEY);
    private static final Map<Object, Map<UUID, SkillStorage>> STORAGES = new WeakHashMap<>();

    private SkillAPI() {
    }

    public static ManasRegistry<ManasSkill> getSkillRegistry() {
        return SKILLS;
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return SKILL_REGISTRY_KEY;
    }

    public static SkillStorage getSkillsFrom(Entity entity) {
        Object scope = entity.level() != null && entity.level().getServer() != null ? entity.level().getServer() : SkillAPI.class;
        SkillStorage storage = STORAGES.computeIfAbsent(scope, key -> new HashMap<>())
                .computeIfAbsent(entity.getUUID(), id -> new SkillStorage(entity instanceof LivingEntity living ? living : null));
        if (entity instanceof LivingEntity living && storage.getOwner() != living) storage.setOwner(living);
        return storage;
    }
}
