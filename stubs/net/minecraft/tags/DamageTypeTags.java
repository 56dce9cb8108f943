// Stand-in for Minecraft's DamageTypeTags: the vanilla damage-type tags and which vanilla types they hold.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public interface DamageTypeTags {
    TagKey<DamageType> IS_PROJECTILE = create("is_projectile", DamageTypes.ARROW, DamageTypes.TRIDENT, DamageTypes.MOB_PROJECTILE, DamageTypes.THROWN);
    TagKey<DamageType> IS_FIRE = create("is_fire", DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA);
    TagKey<DamageType> IS_EXPLOSION = create("is_explosion", DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION);
    TagKey<DamageType> IS_FALL = create("is_fall", DamageTypes.FALL);
    TagKey<DamageType> IS_LIGHTNING = create("is_lightning", DamageTypes.LIGHTNING_BOLT);
    TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor", DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.DROWN, DamageTypes.STARVE,
            DamageTypes.FALL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC, DamageTypes.GENERIC_KILL, DamageTypes.MAGIC,
            DamageTypes.INDIRECT_MAGIC, DamageTypes.WITHER);
    TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield", DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.DROWN, DamageTypes.STARVE,
            DamageTypes.FALL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC, DamageTypes.GENERIC_KILL, DamageTypes.MAGIC,
            DamageTypes.INDIRECT_MAGIC, DamageTypes.WITHER, DamageTypes.LAVA);
    TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability", DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
    TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance", DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
    TagKey<DamageType> BYPASSES_EFFECTS = create("bypasses_effects", DamageTypes.STARVE);
    TagKey<DamageType> NO_KNOCKBACK = create("no_knockback", DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.DROWN, DamageTypes.STARVE,
            DamageTypes.FALL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC, DamageTypes.GENERIC_KILL, DamageTypes.MAGIC,
            DamageTypes.INDIRECT_MAGIC, DamageTypes.WITHER, DamageTypes.LAVA, DamageTypes.IN_FIRE);

    /** Tags not declared here hold nothing. */
    static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        // Membership comes from a table filled in code, where the game reads each tag's members
        // from data-pack tag files on a reload.
        Set<ResourceKey<DamageType>> members = Members.TABLE.get(tag.location());
        return type != null && members != null && members.contains(type);
    }

    /** As a datapack's tag file does (for tags of other mods). */
    @SafeVarargs
    static void addToTag(TagKey<DamageType> tag, ResourceKey<DamageType>... types) {
        Members.TABLE.computeIfAbsent(tag.location(), k -> new HashSet<>()).addAll(Set.of(types));
    }

    @SafeVarargs
    private static TagKey<DamageType> create(String name, ResourceKey<DamageType>... members) {
        TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        Members.TABLE.computeIfAbsent(tag.location(), k -> new HashSet<>()).addAll(Set.of(members));
        return tag;
    }

    final class Members {
        private static final Map<ResourceLocation, Set<ResourceKey<DamageType>>> TABLE = new HashMap<>();
    }
}
