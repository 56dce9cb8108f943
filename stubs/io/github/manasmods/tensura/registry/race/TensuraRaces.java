// Stand-in for Tensura's race registry: the Tensura races the mod names, registered in ManasCore's race registry.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class TensuraRaces {
    public static final Supplier<ManasRace> HUMAN = register("human", ManasRace.Difficulty.EASY);
    public static final Supplier<ManasRace> HUMAN_SAINT = register("human_saint", ManasRace.Difficulty.HARD);
    public static final Supplier<ManasRace> VAMPIRE_LORD = register("vampire_lord", ManasRace.Difficulty.HARD);
    public static final Supplier<ManasRace> TRUE_DRAGONEWT = register("true_dragonewt", ManasRace.Difficulty.HARD);

    private TensuraRaces() {
    }

    /** Touching the class registers the races. */
    public static void init() {
    }

    private static Supplier<ManasRace> register(String name, ManasRace.Difficulty difficulty) {
        ManasRace race = new DefaultRace(difficulty);
        RaceAPI.getRaceRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", name), race);
        return () -> race;
    }
}
