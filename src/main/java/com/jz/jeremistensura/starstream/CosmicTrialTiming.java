/*
 * Static tick arithmetic for a timed trial: countdown ticks set a shrinking resource fraction, and
 * exposure ticks drive periodic location updates, cooldown waves and the end checks.
 */
package com.jz.jeremistensura.starstream;

public final class CosmicTrialTiming {
    public static final int COUNTDOWN = 200;
    public static final int EXPOSURE = 12_000;
    public static final int PROTECTION = 1_200;
    public static final int LOCATION_INTERVAL = 600;
    public static final int SKILL_COOLDOWN_INTERVAL = 1_200;
    public static final double MIN_RESOURCE_FRACTION = 0.10D;

    private CosmicTrialTiming() {
    }

    public static double resourceFraction(int countdownTicks) {
        // Counts whole seconds (20 ticks each), capped at 10, and loses 0.09 per second down to a
        // 0.10 floor: 100 ticks gives 5 s and 0.55, and 200 or more gives 0.10.
        int elapsedSeconds = Math.min(10, Math.max(0, countdownTicks) / 20);
        return Math.max(MIN_RESOURCE_FRACTION, 1.0D - elapsedSeconds * 0.09D);
    }

    public static boolean locationUpdate(int exposedTicks) {
        return exposedTicks > 0 && exposedTicks % LOCATION_INTERVAL == 0;
    }

    public static boolean skillCooldownWave(int exposedTicks) {
        return exposedTicks > 0 && exposedTicks % SKILL_COOLDOWN_INTERVAL == 0;
    }

    public static boolean exposedFinished(int ticks) {
        return ticks >= EXPOSURE;
    }

    public static boolean protectionFinished(int ticks) {
        return ticks >= PROTECTION;
    }
}
