/*
 * Registers the races declared here on one deferred register under the jeremis_tensura namespace:
 * a Player race, two cosmic player races, seven Transcendent stages, seven Dokkaebi stages with a
 * Chicken branch, and two Ocean Spirit stages. Most entries pass a stage or kind enum to a shared
 * race class, so one class serves a whole line. init attaches the register to the mod event bus,
 * and a holder's get() works only after registration has run.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.CosmicPlayerRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.OceanSpiritRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendentRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Stage races use their stage's registry path, as ReincarnationPoolInjector and the icons do. */
public final class ModRaces {
    private ModRaces() {
    }

    /**
     * Must stay above every holder, and above the transcendent helper's first use, since static
     * initialisers run in textual order and an earlier use would find it null.
     */
    private static final DeferredRegister<ManasRace> RACES =
            DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    /**
     * An anonymous DefaultRace of EASY difficulty, so the holder's type is DefaultRace and the two
     * tick hooks are the only behaviour added here.
     */
    public static final DeferredHolder<ManasRace, DefaultRace> PLAYER =
            RACES.register("player", () -> new DefaultRace(ManasRace.Difficulty.EASY) {
                // Sprint Levels are updated every tick, as in the Player line's branches.
                @Override public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }
                // The cast has no check of its own; it depends on onTick being reached only for
                // entities that canTick accepted, which are server players.
                @Override public void onTick(ManasRaceInstance instance, LivingEntity entity) { PlayerRaceStats.updateSprint((ServerPlayer) entity); }
            });
    /**
     * CONSTELLATION and DEMON_KING share CosmicPlayerRace and differ only by the Kind passed to
     * its constructor.
     */
    public static final DeferredHolder<ManasRace, CosmicPlayerRace> CONSTELLATION =
            RACES.register("constellation", () -> new CosmicPlayerRace(CosmicPlayerRace.Kind.CONSTELLATION));
    public static final DeferredHolder<ManasRace, CosmicPlayerRace> DEMON_KING =
            RACES.register("demon_king", () -> new CosmicPlayerRace(CosmicPlayerRace.Kind.DEMON_KING));

    /**
     * Each stage's id comes from stage.registryPath() through the helper below, so two stages
     * returning the same path would make the second registration fail as a duplicate.
     */
    public static final DeferredHolder<ManasRace, TranscendentRace> FIRST_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.FIRST);
    public static final DeferredHolder<ManasRace, TranscendentRace> SECOND_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.SECOND);
    public static final DeferredHolder<ManasRace, TranscendentRace> THIRD_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.THIRD);
    public static final DeferredHolder<ManasRace, TranscendentRace> FOURTH_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.FOURTH);
    public static final DeferredHolder<ManasRace, TranscendentRace> FIFTH_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.FIFTH);
    public static final DeferredHolder<ManasRace, TranscendentRace> SIXTH_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.SIXTH);
    public static final DeferredHolder<ManasRace, TranscendentRace> SEVENTH_STAGE_TRANSCENDENT = transcendent(TranscendentRace.Stage.SEVENTH);

    /** Paths match DokkaebiRace.Stage's registry paths. */
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_EGG =
            RACES.register("dokkaebi_egg", () -> new DokkaebiRace(DokkaebiRace.Stage.EGG));
    /**
     * Unlike the Transcendent stages, these ids are typed as literals, so each must be edited by
     * hand if its DokkaebiRace.Stage path changes.
     */
    public static final DeferredHolder<ManasRace, DokkaebiRace> LOW_GRADE_DOKKAEBI =
            RACES.register("low_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.LOW));
    public static final DeferredHolder<ManasRace, DokkaebiRace> INTERMEDIATE_GRADE_DOKKAEBI =
            RACES.register("intermediate_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.INTERMEDIATE));
    public static final DeferredHolder<ManasRace, DokkaebiRace> SEMI_ADVANCED_GRADE_DOKKAEBI =
            RACES.register("semi_advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.SEMI_ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> ADVANCED_GRADE_DOKKAEBI =
            RACES.register("advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> GREAT_DOKKAEBI =
            RACES.register("great_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.GREAT));
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_KING =
            RACES.register("dokkaebi_king", () -> new DokkaebiRace(DokkaebiRace.Stage.KING));
    /** The Egg's side branch after exactly 32 raw chicken. */
    public static final DeferredHolder<ManasRace, ChickenRace> CHICKEN =
            RACES.register("chicken", ChickenRace::new);

    /** The Ocean Spirit line: the entry race seeded into the reincarnation pools, then Hadal. */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> LESSER_OCEAN_SPIRIT =
            RACES.register("lesser_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.LESSER));
    /**
     * Shares the OceanSpiritRace class with LESSER_OCEAN_SPIRIT and differs only by the Stage
     * value it is built with.
     */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> GOD_OF_THE_SEA_HADAL =
            RACES.register("god_of_the_sea_hadal", () -> new OceanSpiritRace(OceanSpiritRace.Stage.HADAL));

    /**
     * The path and the constructor argument come from the same Stage, so they can't drift apart;
     * the supplier defers building the race until the registry event runs.
     */
    private static DeferredHolder<ManasRace, TranscendentRace> transcendent(TranscendentRace.Stage stage) {
        return RACES.register(stage.registryPath(), () -> new TranscendentRace(stage));
    }

    /**
     * Calling this first loads the class, so every holder above has been added to RACES before the
     * register joins the bus.
     */
    public static void init(IEventBus modEventBus) {
        RACES.register(modEventBus);
    }
}
