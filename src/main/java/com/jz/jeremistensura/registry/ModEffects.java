/*
 * Registers the mod's status effects on a DeferredRegister that init binds to the mod event bus;
 * the holders resolve only after that registration has run.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.effect.BellStatusEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private ModEffects() {
    }

    /**
     * Declared above the holders, since static fields initialize in order and each holder calls
     * register on it.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "jeremis_tensura");

    /** The four Eight Beaded Bells restraints. Only the imprisonment and the burden slow. */
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_ANTI_MAGIC =
            EFFECTS.register("bell_anti_magic", () -> new BellStatusEffect(0x56CDE2, 0.0D));
    /**
     * Its second argument is 0.0, as for anti-magic.
     */
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_ANTI_SKILL =
            EFFECTS.register("bell_anti_skill", () -> new BellStatusEffect(0x8E5CD9, 0.0D));
    /**
     * The largest second argument of the four, -0.9, against -0.35 for the burden.
     */
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_IMPRISONMENT =
            EFFECTS.register("bell_imprisonment", () -> new BellStatusEffect(0xD9B44A, -0.9D));
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_BURDEN =
            EFFECTS.register("bell_burden", () -> new BellStatusEffect(0x5A4632, -0.35D));
    /** Marker shown while time is stopped; it has no effect of its own and is removed on login. */
    public static final DeferredHolder<MobEffect, MobEffect> TIME_STOP_VISUAL =
            EFFECTS.register("time_stop_visual", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xC8C8FF) {
            });

    /**
     * Call once during mod construction; without it none of the holders below can resolve.
     */
    public static void init(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }
}
