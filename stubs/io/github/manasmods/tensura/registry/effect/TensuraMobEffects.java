// Stand-in for Tensura's mob effects: the effects the mod applies and checks, registered as real effects.
package io.github.manasmods.tensura.registry.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final Holder<MobEffect> FEAR = register("fear", MobEffectCategory.HARMFUL, 0x3B0A45);
    public static final Holder<MobEffect> INSANITY = register("insanity", MobEffectCategory.HARMFUL, 0x6A0DAD);
    public static final Holder<MobEffect> MAGICULE_POISON = register("magicule_poison", MobEffectCategory.HARMFUL, 0x2E8B57);
    public static final Holder<MobEffect> SILENCE = register("silence", MobEffectCategory.HARMFUL, 0x808080);
    public static final Holder<MobEffect> MAGICULE_REGENERATION = register("magicule_regeneration", MobEffectCategory.BENEFICIAL, 0x4169E1);

    private TensuraMobEffects() {
    }

    public static Holder<MobEffect> getReference(Holder<MobEffect> effect) {
        return effect;
    }

    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", name), new Effect(category, color));
    }

    private static final class Effect extends MobEffect {
        private Effect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
