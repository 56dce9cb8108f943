/*
 * Holds the fixed tables and random rolls that shape an NPC Incarnation: class multipliers,
 * personalities, per-race base stats, pools of names, races and skins, and a set of preset
 * Incarnations whose numbers are written out in full. The class, personality and name pickers and
 * the EP roll take a RandomSource from the caller, while the resistance and nullification counts
 * draw from ThreadLocalRandom. Race names are looked up without regard to case, so the capitalised
 * race names in the random pool and the presets resolve against the lower-case stats table. Each
 * preset's behaviour flags are bits in one int, read through its accessor methods.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.RandomSource;

/** The tables behind NPC Incarnations and their grade rolls. */
public final class NpcIncarnationData {
    private NpcIncarnationData() {}

    /**
     * Each class carries three multipliers with WARRIOR as the 1.0 baseline; baseEpFor averages
     * healthScale and damageScale into its class factor.
     */
    public enum IncarnationClass {
        WARRIOR(1.0D, 1.0D, 1.0D), BERSERKER(0.9D, 1.35D, 1.1D), TANK(1.6D, 0.7D, 0.8D), ASSASSIN(0.8D, 1.25D, 1.4D),
        ARCHER(0.85D, 1.1D, 1.1D), MAGE(0.75D, 1.3D, 0.9D), SUMMONER(0.9D, 0.8D, 0.9D), HEALER(0.9D, 0.7D, 1.0D),
        SUPPORTER(1.0D, 0.8D, 1.0D), SPELLBLADE(1.0D, 1.15D, 1.05D);

        public final double healthScale;
        public final double damageScale;
        public final double speedScale;

        IncarnationClass(double healthScale, double damageScale, double speedScale) {
            this.healthScale = healthScale;
            this.damageScale = damageScale;
            this.speedScale = speedScale;
        }

        public static IncarnationClass random(RandomSource random) {
            // Uniform pick over every declared class, so each of the ten has a one-in-ten chance.
            return values()[random.nextInt(values().length)];
        }

        /** Unknown names read as WARRIOR. */
        public static IncarnationClass parse(String name) {
            try {
                // A null name throws NullPointerException and an unmatched one
                // IllegalArgumentException from valueOf; both are RuntimeExceptions, so either
                // falls through to WARRIOR. Trimming and upper-casing with Locale.ROOT let " mage
                // " resolve to MAGE.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException exception) {
                return WARRIOR;
            }
        }
    }

    public enum Personality {
        BOSS_HUNTER, LAST_HIT_THIEF, BETRAYER, SPONSOR_FANATIC, OPPORTUNIST, LOYAL_DEFENDER, COWARD;

        public static Personality random(RandomSource random) {
            // Uniform pick over the seven personalities.
            return values()[random.nextInt(values().length)];
        }

        /** Unknown names read as BOSS_HUNTER. */
        public static Personality parse(String name) {
            try {
                // Same fallback as the class parser: null or unmatched input yields BOSS_HUNTER
                // instead of throwing.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException exception) {
                return BOSS_HUNTER;
            }
        }
    }

    public enum ScenarioScope { REGIONAL, GLOBAL, PERSONAL }

    public record RaceBaseStats(double maxHealth, double attack, double movementSpeed, double maxSpiritualHealth,
                                double attackSpeed, double knockbackResistance, double maxAura, double maxMagicules) {}

    /**
     * Keys are lower-case and the map is immutable; callers reach it only through raceBaseStats,
     * which lower-cases the query. The shadow race appears here but not in the random race pool.
     */
    private static final Map<String, RaceBaseStats> RACES = Map.of(
            "human", new RaceBaseStats(20.0D, 2.0D, 0.10D, 40.0D, 4.0D, 0.0D, 1_000.0D, 1_000.0D),
            "majin", new RaceBaseStats(30.0D, 3.0D, 0.11D, 80.0D, 4.0D, 0.1D, 3_000.0D, 6_000.0D),
            "ogre", new RaceBaseStats(60.0D, 6.0D, 0.10D, 60.0D, 3.5D, 0.4D, 8_000.0D, 4_000.0D),
            "elf", new RaceBaseStats(18.0D, 2.0D, 0.12D, 120.0D, 4.2D, 0.0D, 1_500.0D, 12_000.0D),
            "dwarf", new RaceBaseStats(40.0D, 4.0D, 0.09D, 50.0D, 3.6D, 0.3D, 5_000.0D, 2_000.0D),
            "beastman", new RaceBaseStats(45.0D, 5.0D, 0.13D, 50.0D, 4.4D, 0.2D, 7_000.0D, 2_500.0D),
            "vampire", new RaceBaseStats(50.0D, 5.0D, 0.12D, 200.0D, 4.2D, 0.2D, 6_000.0D, 20_000.0D),
            "dragonewt", new RaceBaseStats(80.0D, 7.0D, 0.11D, 150.0D, 4.0D, 0.5D, 25_000.0D, 25_000.0D),
            "demon", new RaceBaseStats(120.0D, 9.0D, 0.12D, 600.0D, 4.0D, 0.5D, 40_000.0D, 150_000.0D),
            "shadow", new RaceBaseStats(70.0D, 8.0D, 0.14D, 300.0D, 4.8D, 0.2D, 10_000.0D, 60_000.0D));

    /**
     * Capitalised names; raceBaseStats lower-cases them before the lookup, so "Dragonewt" finds
     * the "dragonewt" entry.
     */
    private static final List<String> RANDOM_RACES = List.of("Human", "Majin", "Ogre", "Elf", "Dwarf", "Beastman", "Vampire", "Dragonewt", "Demon");
    private static final List<String> NAMES = List.of("Aren Vale", "Bora Kest", "Cael Dorn", "Dara Finch", "Eiko Marr",
            "Fenn Roth", "Gale Osric", "Hana Brisk", "Ivo Trent", "Juno Pike", "Kade Wren", "Lio Farrow");
    private static final List<String> SKINS = List.of("wanderer", "drifter", "survivor", "hunter", "scout", "mercenary");

    /** Predetermined Incarnations. byId also accepts the id their spawn egg carries. */
    public enum CustomPreset {
        /**
         * Constructor order is id, egg id, display name, race, skin, sponsor id, class,
         * personality, EP, HP, SHP, flags. An empty egg id means the preset has no egg alias, and
         * byId and ids skip it.
         */
        JEREMI3639_DEFENDER("incarnate_alpha_defender", "alpha_player_defender", "Jeremi3639", "Human", "sample_user_a_",
                "defense_master", IncarnationClass.TANK, Personality.LOYAL_DEFENDER, 8_000_000.0D, 2_000.0D, 8_000.0D, 0),
        JEREMI3639_BERSERKER("incarnate_alpha_berserker", "alpha_player_berserker", "Jeremi3639", "Human", "sample_user_a",
                "abyssal_black_flame_dragon", IncarnationClass.BERSERKER, Personality.BOSS_HUNTER, 8_000_000.0D, 1_500.0D, 6_000.0D, 0),
        ARCHELONIV("incarnate_beta", "bravo_player", "Archeloniv", "Dragonewt", "sample_user_b",
                "abyssal_black_flame_dragon", IncarnationClass.SPELLBLADE, Personality.SPONSOR_FANATIC, 5_000_000.0D, 0.0D, 0.0D, FLIGHT),
        DUCK912("charlie_player", "", "Duck912", "Beastman", "sample_user_c",
                "goryeos_first_sword", IncarnationClass.WARRIOR, Personality.OPPORTUNIST, 2_000_000.0D, 0.0D, 0.0D, 0),
        JACKARIF("delta_player", "", "Jackarif", "Elf", "sample_user_d",
                "guam_divine_doctor", IncarnationClass.HEALER, Personality.LOYAL_DEFENDER, 2_000_000.0D, 0.0D, 0.0D, 0),
        NIXILYY("echo_player", "", "Nixilyy", "Vampire", "sample_user_e",
                "queen_of_the_darkest_spring", IncarnationClass.ASSASSIN, Personality.LAST_HIT_THIEF, 3_000_000.0D, 0.0D, 0.0D, POISON),
        SACRIFICED_SHADOW("sacrificed_shadow", "foxtrot_player", "Sacrificed Shadow", "Shadow", "sacrificed_shadow",
                "secretive_plotter", IncarnationClass.ASSASSIN, Personality.BETRAYER, 6_000_000.0D, 0.0D, 0.0D, 0),
        K0R0SUK3("golf_player", "", "K0r0suk3", "Majin", "sample_user_f",
                "demon_like_judge_of_fire", IncarnationClass.MAGE, Personality.BOSS_HUNTER, 3_000_000.0D, 0.0D, 0.0D, 0),
        ALOOFLIME171101("hotel_player", "", "Aloofslime171101", "Majin", "sample_user_g",
                "supreme_god_of_light", IncarnationClass.SPELLBLADE, Personality.OPPORTUNIST, 4_000_000.0D, 0.0D, 0.0D, 0),
        MATEJ1002("india_player", "", "Matej1002", "Beastman", "sample_user_h",
                "bald_general_of_justice", IncarnationClass.WARRIOR, Personality.BOSS_HUNTER, 4_000_000.0D, 0.0D, 0.0D, 0),
        SAKAI_FUSHIGURO("juliet_player", "", "Sakai Fushiguro", "Human", "sample_user_i",
                "lightning_throne", IncarnationClass.BERSERKER, Personality.BOSS_HUNTER, 12_000_000.0D, 600.0D, 3_000.0D, EXACT | TRUE_DAMAGE),
        THE_SMERF_LORD("kilo_player", "", "The Smerf Lord", "Dwarf", "sample_user_j",
                "mass_production_maker", IncarnationClass.SUPPORTER, Personality.COWARD, 1_500_000.0D, 0.0D, 0.0D, 0),
        LUMIXOCTO("lima_player", "", "Lumixocto", "Demon", "sample_user_k",
                "father_of_the_rich_night", IncarnationClass.BERSERKER, Personality.BETRAYER, 7_000_000.0D, 0.0D, 0.0D, DIVINE),
        KYRGIOS("kyrgios", "", "Kyrgios", "Human", "sample_user_l",
                "", IncarnationClass.SPELLBLADE, Personality.LOYAL_DEFENDER, 20_000.0D, 200.0D, 500.0D, EXACT);

        /**
         * Matched by byId without regard to case; presets whose egg id is empty are found by this
         * id alone.
         */
        public final String id;
        public final String displayName;
        public final String raceName;
        public final String skinName;
        public final String sponsorId;
        public final IncarnationClass clazz;
        public final Personality personality;
        public final double ep;
        public final double hp;
        public final double shp;
        /**
         * Every preset gets the same two defensive skills and an empty unique skill list; the
         * constructor sets these instead of taking them as arguments.
         */
        public final List<String> defensiveSkills;
        public final List<String> uniqueSkills;
        private final String eggId;
        /**
         * Bit set built from the EXACT, DIVINE, FLIGHT, TRUE_DAMAGE and POISON constants, e.g.
         * EXACT | TRUE_DAMAGE is 1 + 8 = 9, read bit by bit through the accessors below.
         */
        private final int flags;

        CustomPreset(String id, String eggId, String displayName, String raceName, String skinName, String sponsorId,
                     IncarnationClass clazz, Personality personality, double ep, double hp, double shp, int flags) {
            this.id = id;
            this.eggId = eggId;
            this.displayName = displayName;
            this.raceName = raceName;
            this.skinName = skinName;
            this.sponsorId = sponsorId;
            this.clazz = clazz;
            this.personality = personality;
            this.ep = ep;
            this.hp = hp;
            this.shp = shp;
            this.flags = flags;
            this.defensiveSkills = List.of("tensura:pain_resistance", "tensura:physical_attack_resistance");
            this.uniqueSkills = List.of();
        }

        /**
         * Falls back to 1,000 when the race has no entry in the stats table.
         */
        public double raceMagicules() { return raceBaseStats(raceName).map(RaceBaseStats::maxMagicules).orElse(1_000.0D); }
        /** Exact presets keep their authored numbers and receive no floors, kits or scenario defences. */
        public boolean authoredExactStats() { return (flags & EXACT) != 0; }
        public boolean divineRace() { return (flags & DIVINE) != 0; }
        /** Negative means the attack comes from the EP formula. */
        public double authoredAttackDamage() { return authoredExactStats() ? hp / 20.0D : -1.0D; }
        public boolean combatFlight() { return (flags & FLIGHT) != 0; }
        /**
         * A flat 4.0 with the TRUE_DAMAGE bit set and 0.0 without it; the amount does not scale
         * with EP or class.
         */
        public double trueDamagePerHit() { return (flags & TRUE_DAMAGE) != 0 ? 4.0D : 0.0D; }
        public boolean appliesMagiculePoison() { return (flags & POISON) != 0; }

        /** Matches the preset id or its spawn egg's id, ignoring case; blank matches nothing. */
        public static Optional<CustomPreset> byId(String value) {
            // Null and blank input return empty before trim, so no whitespace-only value can match
            // an id.
            if (value == null || value.isBlank()) return Optional.empty();
            String wanted = value.trim();
            // The first match in declaration order wins; the eggId check is skipped for empty egg
            // ids, so an empty query cannot match them.
            return Arrays.stream(values()).filter(preset -> preset.id.equalsIgnoreCase(wanted)
                    || !preset.eggId.isEmpty() && preset.eggId.equalsIgnoreCase(wanted)).findFirst();
        }

        /**
         * Returns a new mutable list of each preset id followed by its egg id when it has one, in
         * declaration order.
         */
        public static Collection<String> ids() {
            List<String> ids = new ArrayList<>();
            for (CustomPreset preset : values()) {
                ids.add(preset.id);
                if (!preset.eggId.isEmpty()) ids.add(preset.eggId);
            }
            return ids;
        }
    }

    /**
     * Distinct powers of two, so any combination ORed together stays decodable bit by bit.
     */
    private static final int EXACT = 1, DIVINE = 2, FLIGHT = 4, TRUE_DAMAGE = 8, POISON = 16;

    /**
     * Presets seldom appear on their own: one wandering Incarnation in fifty, or one raid-grade
     * scenario Incarnation in ten. Kyrgios never appears at random.
     */
    public static Optional<CustomPreset> randomCustomPreset(WorldScenarioManager.Grade grade, ScenarioScope scope,
                                                            boolean worldSpawn, RandomSource random) {
        // A world spawn rolls 1 in 50 whatever its grade; any other spawn needs a non-null raid
        // grade and then rolls 1 in 10. The roll happens before the pick, so most calls consume
        // only one random draw.
        boolean roll = worldSpawn ? random.nextInt(50) == 0 : grade != null && grade.raidGrade() && random.nextInt(10) == 0;
        if (!roll) return Optional.empty();
        // A fresh copy of all presets, because the preset removed from it may not be drawn at
        // random while the enum itself stays unchanged.
        List<CustomPreset> pool = new ArrayList<>(Arrays.asList(CustomPreset.values()));
        pool.remove(CustomPreset.KYRGIOS);
        // Each remaining preset is equally likely.
        return Optional.of(pool.get(random.nextInt(pool.size())));
    }

    public static String randomName(RandomSource random) { return NAMES.get(random.nextInt(NAMES.size())); }
    public static String randomRace(RandomSource random) { return RANDOM_RACES.get(random.nextInt(RANDOM_RACES.size())); }
    public static String randomSkinName(RandomSource random) { return SKINS.get(random.nextInt(SKINS.size())); }

    public static Optional<RaceBaseStats> raceBaseStats(String race) {
        // Null gives empty; otherwise the name is trimmed and lower-cased, and an unknown race
        // also gives empty.
        return race == null ? Optional.empty() : Optional.ofNullable(RACES.get(race.trim().toLowerCase(Locale.ROOT)));
    }

    /** A grade's base EP, varied by ±20% and a little by class. */
    public static double baseEpFor(WorldScenarioManager.Grade grade, IncarnationClass clazz, RandomSource random) {
        // A null grade is treated as C. The switch covers nine grades with no default, so every
        // Grade constant maps to a base value here.
        double base = switch (grade == null ? WorldScenarioManager.Grade.C : grade) {
            case F -> 20_000.0D; case D -> 50_000.0D; case C -> 100_000.0D; case B -> 250_000.0D; case A -> 600_000.0D;
            case S -> 1_500_000.0D; case HISTORICAL -> 5_000_000.0D; case NARRATIVE -> 20_000_000.0D; case MYTHICAL -> 80_000_000.0D;
        };
        double classFactor = clazz == null ? 1.0D : (clazz.healthScale + clazz.damageScale) / 2.0D;
        // Worked example: grade B and TANK give a class factor of (1.6 + 0.7) / 2 = 1.15, so
        // 250,000 × 1.15 = 287,500, then a uniform factor in [0.8, 1.2) gives 230,000 up to just
        // under 345,000. A null class uses factor 1.0.
        return base * classFactor * (0.8D + random.nextDouble() * 0.4D);
    }

    /** Narrative and Mythical Incarnations, and anyone above 10,000,000 EP, wield Divine Ki. */
    public static boolean shouldHaveDivineKi(WorldScenarioManager.Grade grade, double ep) {
        // && binds tighter than ||, so this reads as (grade non-null and at least NARRATIVE) or EP
        // at least 10,000,000; a null grade still qualifies through EP alone.
        return grade != null && grade.ordinal() >= WorldScenarioManager.Grade.NARRATIVE.ordinal() || ep >= 10_000_000.0D;
    }

    /** Resistances: none at F, then up to five at Mythical. */
    public static int randomResistanceCount(WorldScenarioManager.Grade grade) {
        // Half the grade's ordinal, plus one for raid grades, capped at five; for example ordinal
        // 6 on a raid grade gives 3 + 1 = 4.
        int base = grade == null ? 0 : Math.min(5, grade.ordinal() / 2 + (grade.raidGrade() ? 1 : 0));
        // Subtracts 0 or 1 at random and never goes below zero, so the ordinal-6 raid case yields
        // 3 or 4.
        return Math.max(0, base - ThreadLocalRandom.current().nextInt(2));
    }

    /** Nullifications only from grade S upward. */
    public static int randomNullificationCount(WorldScenarioManager.Grade grade) {
        if (grade == null || grade.ordinal() < WorldScenarioManager.Grade.S.ordinal()) return 0;
        // Distance above S by declaration order; grades ordered before S have already returned
        // zero.
        int base = grade.ordinal() - WorldScenarioManager.Grade.S.ordinal();
        // At S the result is 0 or 1; one grade above gives 1 + {0,1} − 1 = 0 or 1; two above gives
        // 1 or 2.
        return Math.max(0, base + ThreadLocalRandom.current().nextInt(2) - (grade == WorldScenarioManager.Grade.S ? 0 : 1));
    }

    /** Unknown or blank grades read as C. */
    public static WorldScenarioManager.Grade gradeFromString(String value) {
        // Grade.parse returns an Optional; an empty result becomes C.
        return WorldScenarioManager.Grade.parse(value).orElse(WorldScenarioManager.Grade.C);
    }
}
