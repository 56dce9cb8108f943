package com.jz.jeremistensura.domain;

import java.util.Locale;
import java.util.Optional;

/**
 * A player's persistent Cursed Energy Type. Each type is mastered through its own two kinds of
 * Domain progress.
 */
public enum CursedEnergyType {
    BLAZING("blazing_damage", "blazing_kills"),
    UMBRAL("umbral_dark_seconds", "umbral_kills"),
    STORM("storm_damage", "storm_travel"),
    CRIMSON("crimson_low_hp_survivals", "crimson_healing"),
    REFLECTION("reflected_attacks", "reflection_kills"),
    GRAVITY("gravity_damage", "gravity_kills"),
    SPIRITUAL("spiritual_damage", "spiritual_kills");

    private final String firstProgress;
    private final String secondProgress;

    CursedEnergyType(String firstProgress, String secondProgress) {
        this.firstProgress = firstProgress;
        this.secondProgress = secondProgress;
    }

    public String firstProgress() {
        return firstProgress;
    }

    public String secondProgress() {
        return secondProgress;
    }

    public String display() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    /** Matches a type name in any case; anything else is empty. */
    public static Optional<CursedEnergyType> parse(String raw) {
        if (raw == null) return Optional.empty();
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (CursedEnergyType type : values()) {
            if (type.name().equals(name)) return Optional.of(type);
        }
        return Optional.empty();
    }
}
