// Stand-in for Tensura's ITrulyUnique: which entity, if any, owns each world-unique skill.
package io.github.manasmods.tensura.storage.unique;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface ITrulyUnique {
    UUID getOwner(ResourceLocation skill);

    boolean hasSkill(ResourceLocation skill);

    void setOwner(ResourceLocation skill, UUID owner);

    void removeSkill(ResourceLocation skill);

    void markDirty();
}
