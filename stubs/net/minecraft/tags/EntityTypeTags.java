// Stand-in for Minecraft's EntityTypeTags.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public interface EntityTypeTags {
    TagKey<EntityType<?>> UNDEAD = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("undead"));

    static boolean contains(TagKey<EntityType<?>> tag, EntityType<?> type) {
        // Only zombies count as undead here; the game's tag holds many more types.
        return tag.location().equals(UNDEAD.location()) && Set.of(EntityType.ZOMBIE).contains(type);
    }
}
