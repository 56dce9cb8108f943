package com.jz.jeremistensura.story;

/** Rescales a resource value proportionally to a new maximum, clamped to [0, newMax]. */
public final class StoryResourceMath {
    private StoryResourceMath() {}

    /**
     * Example: 50 of 100, rescaled to 200, gives 100. A non-positive or non-finite previousMax
     * just clamps current.
     */
    public static double proportional(double current, double previousMax, double newMax) {
        if (!Double.isFinite(current) || !Double.isFinite(newMax) || newMax <= 0) return 0.0;
        if (!Double.isFinite(previousMax) || previousMax <= 0) return Math.min(newMax, Math.max(0.0, current));
        return Math.min(newMax, Math.max(0.0, current / previousMax * newMax));
    }
}
