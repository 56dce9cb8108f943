package com.jz.jeremistensura.story;

import java.util.Locale;

/** Story grades from weakest to strongest; power() is the rank used for comparisons. */
public enum StoryGrade {
    HISTORICAL, NARRATIVE, LEGENDARY, QUASI_MYTHICAL, MYTHICAL;

    public int power() {
        return ordinal();
    }

    /** Reads a JSON grade name such as "legendary" or "quasi-mythical"; unknown text gives the fallback. */
    static StoryGrade parse(String raw, StoryGrade fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
