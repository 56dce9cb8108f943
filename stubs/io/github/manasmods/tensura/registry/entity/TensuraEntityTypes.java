// Stand-in for Tensura's entity registry: the Tensura bosses and otherworlders the mod spawns by id, as plain melee monsters.
package io.github.manasmods.tensura.registry.entity;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;

public final class TensuraEntityTypes {
    private static final List<String> NAMES = List.of("orc_lord", "orc_disaster", "elemental_colossus", "hinata_sakaguchi",
            "kirara_mizutani", "kyoya_tachibana", "mai_furuki", "mark_lauren", "shinji_tanimura", "shin_ryusei", "shogo_taguchi");

    private TensuraEntityTypes() {
    }

    public static void init() {
        for (String name : NAMES) {
            EntityType<Zombie> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                    EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build(name));
            DefaultAttributes.put(type, Zombie.createAttributes().build());
        }
    }
}
