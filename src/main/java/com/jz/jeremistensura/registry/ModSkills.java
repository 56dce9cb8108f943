/*
 * Declares the mod's skills on one deferred register keyed by the Manas skill registry and the
 * jeremis_tensura namespace. Skills with their own behaviour get their own class; the rest come
 * from plain(), a bare Tensura Skill carrying only its EXTRA, UNIQUE or ULTIMATE type. Public
 * holders give typed handles, while the static block registers skills that have no holder and are
 * reached by id or class. init attaches the register to the mod event bus, and no holder can be
 * read before registration has run.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.AwakenerSkill;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.CosmicAuraSkill;
import com.jz.jeremistensura.skill.DeadlySentencingSkill;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.DomainSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.MadeInHeavenLordOfAccelerationSkill;
import com.jz.jeremistensura.skill.ManslaughterSkill;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.SandalphonLordOfSlaughterSkill;
import com.jz.jeremistensura.skill.ShrineOfTheFallenSkill;
import com.jz.jeremistensura.skill.SpecialConstellationSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.skill.TranscendenceSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Skills without a class of their own act through the managers that look them up here. */
public final class ModSkills {
    private ModSkills() {
    }

    /**
     * Declared before every holder and before the static block, because static initialisers run in
     * textual order; any later position would leave it null when the first register call runs.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "jeremis_tensura");

    /**
     * Holders are kept in alphabetical order of path, which makes a missing entry easy to spot; a
     * repeated path would make its registration fail as a duplicate.
     */
    public static final DeferredHolder<ManasSkill, AdaptorSkill> ADAPTOR =
            SKILLS.register("adaptor", AdaptorSkill::new);
    /**
     * DomainSkill takes a flag: ADVANCED_DOMAIN passes true and EMPTY_DOMAIN passes false, so one
     * class backs both entries.
     */
    public static final DeferredHolder<ManasSkill, DomainSkill> ADVANCED_DOMAIN =
            SKILLS.register("advanced_domain", () -> new DomainSkill(true));
    public static final DeferredHolder<ManasSkill, BeastTamerSkill> BEAST_TAMER =
            SKILLS.register("beast_tamer", BeastTamerSkill::new);
    /**
     * The holder's type is the base Skill and plain() sets only its EXTRA type, so nothing in this
     * file gives it any behaviour.
     */
    public static final DeferredHolder<ManasSkill, Skill> BREAKING_THE_SKY_SWORDSMANSHIP =
            SKILLS.register("breaking_the_sky_swordsmanship", () -> plain(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, Skill> CHRONOS_LORD_OF_STOPPED_TIME =
            SKILLS.register("chronos_lord_of_stopped_time", () -> plain(Skill.SkillType.ULTIMATE));
    /**
     * CONSTELLATION_AURA and DEMON_KING_AURA are separate entries built by the same no-argument
     * CosmicAuraSkill constructor, so only their registry ids tell them apart.
     */
    public static final DeferredHolder<ManasSkill, CosmicAuraSkill> CONSTELLATION_AURA =
            SKILLS.register("constellation_aura", CosmicAuraSkill::new);
    /**
     * Typed as Skill rather than DeadlySentencingSkill, so code reading this holder needs a cast
     * to reach the subclass's own members.
     */
    public static final DeferredHolder<ManasSkill, Skill> DEADLY_SENTENCING =
            SKILLS.register("deadly_sentencing", DeadlySentencingSkill::new);
    public static final DeferredHolder<ManasSkill, CosmicAuraSkill> DEMON_KING_AURA =
            SKILLS.register("demon_king_aura", CosmicAuraSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DISASTER_OF_FLOODS =
            SKILLS.register("disaster_of_floods", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, DivineBlessingSkill> DIVINE_BLESSING =
            SKILLS.register("divine_blessing", DivineBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DIVINE_LAW =
            SKILLS.register("divine_law", () -> plain(Skill.SkillType.ULTIMATE));
    /**
     * Each of the eight dokkaebi_ entries builds its own DokkaebiIntrinsicSkill with no argument,
     * so the instances are alike and their ids are the only thing that differs; all of them are
     * typed as plain Skill.
     */
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_BUREAU_DETENTION =
            SKILLS.register("dokkaebi_bureau_detention", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_CAP =
            SKILLS.register("dokkaebi_cap", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_ENFORCERS_PUNISHMENT =
            SKILLS.register("dokkaebi_enforcers_punishment", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_EXECUTIVE_BUREAU_DETENTION =
            SKILLS.register("dokkaebi_executive_bureau_detention", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_PROBABILITY_ENFORCEMENT =
            SKILLS.register("dokkaebi_probability_enforcement", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_PROBABILITY_JUDGMENT =
            SKILLS.register("dokkaebi_probability_judgment", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_ROYAL_ENFORCEMENT =
            SKILLS.register("dokkaebi_royal_enforcement", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DOKKAEBI_STAR_STREAM_SENSE =
            SKILLS.register("dokkaebi_star_stream_sense", DokkaebiIntrinsicSkill::new);
    public static final DeferredHolder<ManasSkill, DomainSkill> EMPTY_DOMAIN =
            SKILLS.register("empty_domain", () -> new DomainSkill(false));
    public static final DeferredHolder<ManasSkill, EquivalentExchangeSkill> EQUIVALENT_EXCHANGE =
            SKILLS.register("equivalent_exchange", EquivalentExchangeSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> EVIL_KITCHEN =
            SKILLS.register("evil_kitchen", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> FALSE_MIRAGE =
            SKILLS.register("false_mirage", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> HADAL_LORD_OF_THE_ABYSS =
            SKILLS.register("hadal_lord_of_the_abyss", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> HEAVENLY_ACCELERATION =
            SKILLS.register("heavenly_acceleration", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> JACKPOT_FEVER_LORD_OF_FORTUNE =
            SKILLS.register("jackpot_fever_lord_of_fortune", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> JANUS_LORD_OF_EXCHANGE =
            SKILLS.register("janus_lord_of_exchange", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> JUDGEMENT =
            SKILLS.register("judgement", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> LAST_JUDGEMENT_LORD_OF_CONSEQUENCE =
            SKILLS.register("last_judgement_lord_of_consequence", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, MadeInHeavenLordOfAccelerationSkill> MADE_IN_HEAVEN_LORD_OF_ACCELERATION =
            SKILLS.register("made_in_heaven_lord_of_acceleration", MadeInHeavenLordOfAccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, ManslaughterSkill> MANSLAUGHTER =
            SKILLS.register("manslaughter", ManslaughterSkill::new);
    public static final DeferredHolder<ManasSkill, NewHeavenKingOfUniversalAccelerationSkill> NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION =
            SKILLS.register("new_heaven_king_of_universal_acceleration", NewHeavenKingOfUniversalAccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> OCEAN_MEMORY =
            SKILLS.register("ocean_memory", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> OD_LAGUNA_LORD_OF_DIVINE_PROTECTION =
            SKILLS.register("od_laguna_lord_of_divine_protection", () -> plain(Skill.SkillType.ULTIMATE));
    /**
     * The id keeps the spelling prideful_mirrage, and any lookup by id must use it exactly as
     * written.
     */
    public static final DeferredHolder<ManasSkill, PridefulMirrageSkill> PRIDEFUL_MIRRAGE =
            SKILLS.register("prideful_mirrage", PridefulMirrageSkill::new);
    public static final DeferredHolder<ManasSkill, ReaderSkill> READER =
            SKILLS.register("reader", ReaderSkill::new);
    public static final DeferredHolder<ManasSkill, RegressorSkill> REGRESSOR =
            SKILLS.register("regressor", RegressorSkill::new);
    public static final DeferredHolder<ManasSkill, RestlessGamblerSkill> RESTLESS_GAMBLER =
            SKILLS.register("restless_gambler", RestlessGamblerSkill::new);
    /**
     * ReturnerManager.isReturner counts any player holding this skill as a Returner, though the
     * skill itself is a plain UNIQUE with no class of its own.
     */
    public static final DeferredHolder<ManasSkill, Skill> RETURNER =
            SKILLS.register("returner", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> RULEBOOK =
            SKILLS.register("rulebook", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, SandalphonLordOfSlaughterSkill> SANDALPHON_LORD_OF_SLAUGHTER =
            SKILLS.register("sandalphon_lord_of_slaughter", SandalphonLordOfSlaughterSkill::new);
    public static final DeferredHolder<ManasSkill, ShrineOfTheFallenSkill> SHRINE_OF_THE_FALLEN =
            SKILLS.register("shrine_of_the_fallen", ShrineOfTheFallenSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> SOVEREIGN_OF_THE_FALSE_CROWN =
            SKILLS.register("sovereign_of_the_false_crown", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, StabSkill> STAB =
            SKILLS.register("stab", StabSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> STORY_CONTROL =
            SKILLS.register("story_control", () -> plain(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, SwordDivergentSilaDivineGeneralOfAdaptionSkill> SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION =
            SKILLS.register("sword_divergent_sila_divine_general_of_adaption", SwordDivergentSilaDivineGeneralOfAdaptionSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> SWORD_PERFECTION =
            SKILLS.register("sword_perfection", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, SwordRepetitionSkill> SWORD_REPETITION =
            SKILLS.register("sword_repetition", SwordRepetitionSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> THE_LAW_LORD_OF_COMMANDMENTS =
            SKILLS.register("the_law_lord_of_commandments", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, TheOldestDreamSkill> THE_OLDEST_DREAM =
            SKILLS.register("the_oldest_dream", TheOldestDreamSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> THE_WORLD =
            SKILLS.register("the_world", () -> plain(Skill.SkillType.UNIQUE));
    /**
     * THE_WORLD is UNIQUE and THE_WORLD_OVER_HEAVEN is ULTIMATE; in this file, the type passed to
     * plain() is the only difference between them.
     */
    public static final DeferredHolder<ManasSkill, Skill> THE_WORLD_OVER_HEAVEN =
            SKILLS.register("the_world_over_heaven", () -> plain(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, TranscendenceSkill> TRANSCENDENCE =
            SKILLS.register("transcendence", TranscendenceSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> WORLD_AFTER_THE_FALL =
            SKILLS.register("world_after_the_fall", () -> plain(Skill.SkillType.ULTIMATE));

    static {
        // Starter uniques that ReincarnationPoolInjector puts into Tensura's pools by id.
        SKILLS.register("awakener", AwakenerSkill::new);
        // These register calls drop their returned holders, so the skills have no field here and
        // other code must fetch them from the registry by id or match them by class.
        SKILLS.register("collector", () -> plain(Skill.SkillType.UNIQUE));
        SKILLS.register("avatar", () -> plain(Skill.SkillType.UNIQUE));
        SKILLS.register("one_for_all", () -> plain(Skill.SkillType.UNIQUE));
        // Found by class or by id by their managers.
        SKILLS.register("combat_record", CombatRecordSkill::new);
        // The block runs after every field initialiser above, since static initialisers execute in
        // textual order, and still before init can attach the register.
        SKILLS.register("dawn_of_creation", () -> plain(Skill.SkillType.ULTIMATE));
        SKILLS.register("disaster_of_questions", DisasterOfQuestionsSkill::new);
        SKILLS.register("electrification", ElectrificationSkill::new);
        SKILLS.register("special_constellation", SpecialConstellationSkill::new);
    }

    /**
     * Each call builds a fresh Skill, so every plain entry is its own instance even when two
     * entries share a type.
     */
    private static Skill plain(Skill.SkillType type) {
        return new Skill(type);
    }

    /**
     * Calling this first loads the class, so all holders and the static block's entries are on
     * SKILLS before it joins the bus.
     */
    public static void init(IEventBus modEventBus) {
        SKILLS.register(modEventBus);
    }
}
