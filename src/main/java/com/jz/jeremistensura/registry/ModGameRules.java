package com.jz.jeremistensura.registry;

import net.minecraft.world.level.GameRules;

/** init() loads this class from the mod constructor, so the rules exist before any world. */
public final class ModGameRules {
    private ModGameRules() {
    }

    /** Constellation and Demon King awakenings (and True Hero/Demon Lord alongside them). */
    public static final GameRules.Key<GameRules.BooleanValue> AWAKENINGS_ENABLED =
            GameRules.register("awakeningsEnabled", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** An awakening also grants the cosmic stigma authority. */
    public static final GameRules.Key<GameRules.BooleanValue> COSMIC_AWAKENING_STIGMA_OBTAIN =
            GameRules.register("cosmicAwakeningStigmaObtain", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_USE_CUSTOM =
            GameRules.register("dokkaebiUseCustom", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    /** Lets Historical and Narrative grades choose their modifier; Mythical always may. */
    public static final GameRules.Key<GameRules.BooleanValue> HISTORICAL_MODIFIER_CHOICE =
            GameRules.register("historicalModifierChoice", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    /** NPC Dokkaebis spawn and offer contracts; off parks the loaded ones. */
    public static final GameRules.Key<GameRules.BooleanValue> NPC_DOKKAEBIS_ON =
            GameRules.register("npcDokkaebisOn", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_RACE_ENABLED =
            GameRules.register("playerRaceEnabled", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SCENARIOS_ENABLED =
            GameRules.register("scenariosEnabled", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    /** World Scenario bosses fight in jeremis_tensura:world_scenario_arena instead of the set area. */
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_SCENARIO_DIMENSION =
            GameRules.register("worldScenarioDimension", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    /** Minutes between automatic World Scenario offers (read with a floor of 1). */
    public static final GameRules.Key<GameRules.IntegerValue> WORLD_SCENARIO_INTERVAL_MINUTES =
            GameRules.register("worldScenarioIntervalMinutes", GameRules.Category.MISC, GameRules.IntegerValue.create(30));

    public static void init() {
        // Reading the class is enough: the static fields above register every rule.
    }
}
