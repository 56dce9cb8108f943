// Stand-in for Tensura's tags: the damage-type tag the mod checks, holding the vanilla melee and projectile types.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final TagKey<DamageType> IS_PHYSICAL = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "is_physical"));

        static {
            DamageTypeTags.addToTag(IS_PHYSICAL, net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK,
                    net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK, net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK_NO_AGGRO,
                    net.minecraft.world.damagesource.DamageTypes.ARROW, net.minecraft.world.damagesource.DamageTypes.TRIDENT,
                    net.minecraft.world.damagesource.DamageTypes.MOB_PROJECTILE, net.minecraft.world.damagesource.DamageTypes.THROWN);
        }

        private DamageTypes() {
        }
    }
}
