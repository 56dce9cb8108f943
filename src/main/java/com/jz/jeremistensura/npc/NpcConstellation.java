/*
 * Lists the Star Stream's NPC Constellations, each fixed to a display name and one of three
 * grades. Other code stores a constellation by its id and reads it back through byIdOrName, which
 * accepts either that id or the display name in any letter case.
 */
package com.jz.jeremistensura.npc;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The NPC Constellations of the Star Stream: sponsors, scenario bosses and manifestations. The id
 * is the lower-case constant name and names the manifestation texture.
 */
public enum NpcConstellation {
    /**
     * Display names and ids are all distinct, so at most one constant matches any lookup.
     */
    SLEEPING_LADY_OF_THE_BROCADE("Sleeping Lady of the Brocade", Grade.HISTORICAL),
    BALD_GENERAL_OF_JUSTICE("Bald General of Justice", Grade.HISTORICAL),
    DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES("Dog Who Threw Himself into the Flames", Grade.HISTORICAL),
    GUAM_DIVINE_DOCTOR("Guam Divine Doctor", Grade.HISTORICAL),
    DEFENSE_MASTER("Defense Master", Grade.HISTORICAL),
    OPIYQRS_DOG_TERRY("Opiyqr's Dog Terry", Grade.HISTORICAL),
    GORYEOS_FIRST_SWORD("Goryeo's First Sword", Grade.HISTORICAL),
    MASS_PRODUCTION_MAKER("Mass Production Maker", Grade.NARRATIVE),
    QUEEN_OF_THE_DARKEST_SPRING("Queen of the Darkest Spring", Grade.NARRATIVE),
    DEMON_LIKE_JUDGE_OF_FIRE("Demon-like Judge of Fire", Grade.NARRATIVE),
    ABYSSAL_BLACK_FLAME_DRAGON("Abyssal Black Flame Dragon", Grade.NARRATIVE),
    SUPREME_GOD_OF_LIGHT("Supreme God of Light", Grade.NARRATIVE),
    PRISONER_OF_THE_GOLDEN_HEADBAND("Prisoner of the Golden Headband", Grade.NARRATIVE),
    CEASELESS_MAELSTROM("Ceaseless Maelstrom", Grade.NARRATIVE),
    FATHER_OF_THE_RICH_NIGHT("Father of the Rich Night", Grade.MYTH),
    SCRIBE_OF_HEAVEN("Scribe of Heaven", Grade.MYTH),
    LIGHTNING_THRONE("Lightning Throne", Grade.MYTH),
    MOST_ANCIENT_LIBERATOR("Most Ancient Liberator", Grade.MYTH),
    WITCH_WHO_CONSUMED_HALF_THE_WORLD("Witch Who Consumed Half the World", Grade.MYTH),
    SECRETIVE_PLOTTER("Secretive Plotter", Grade.MYTH),
    EMPEROR_OF_HEROES("Emperor of Heroes", Grade.MYTH);

    /**
     * NpcSponsorManager passes the ordinals 0, 1 and 2 to the hosting config, so reordering these
     * constants changes which settings each grade gets.
     */
    public enum Grade { HISTORICAL, NARRATIVE, MYTH }

    private final String displayName;
    private final Grade grade;

    NpcConstellation(String displayName, Grade grade) {
        this.displayName = displayName;
        this.grade = grade;
    }

    /**
     * Sponsors and offers are saved by this id, so renaming a constant makes its saved ids stop
     * resolving.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    public Grade grade() {
        return grade;
    }

    /** Matches the id or the display name, ignoring case; null and blank match nothing. */
    public static Optional<NpcConstellation> byIdOrName(String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        // Surrounding spaces are trimmed first, so ' Lightning Throne ' and 'lightning_throne'
        // both find LIGHTNING_THRONE.
        String wanted = value.trim();
        return Arrays.stream(values())
                .filter(constellation -> constellation.id().equalsIgnoreCase(wanted)
                        || constellation.displayName.equalsIgnoreCase(wanted))
                .findFirst();
    }
}
