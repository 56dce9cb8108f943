package com.jz.jeremistensura.scenario;

/**
 * Each helper returns 0 for non-finite or out-of-range input instead of throwing.
 */
public final class EpRewardMath {
    private EpRewardMath() {}

    public static double rewardedAmount(double rawEp, double bonusRate) {
        if (!Double.isFinite(rawEp) || rawEp <= 0.0D
                || !Double.isFinite(bonusRate) || bonusRate < 0.0D) return 0.0D;
        // For example, 100 EP with a 0.25 bonus gives 125. A product that overflows to infinity
        // yields 0.
        double boosted = rawEp * (1.0D + bonusRate);
        return Double.isFinite(boosted) && boosted > 0.0D ? boosted : 0.0D;
    }

    /** EP gained between the two readings, minus what addons paid out; never negative. */
    public static double nativeAward(double before, double after, double addonPayouts) {
        if (!Double.isFinite(before) || !Double.isFinite(after) || !Double.isFinite(addonPayouts)
                || after <= before || addonPayouts < 0.0D) return 0.0D;
        // For example, before 1000, after 1300 and payouts 100 gives 200. Payouts larger than the
        // gain give 0.
        return Math.max(0.0D, (after - before) - addonPayouts);
    }

    /** Scales the award by a correction factor clamped to be non-negative. */
    public static double correctedNativeAward(double nativeAward, double correction) {
        if (!Double.isFinite(nativeAward) || nativeAward <= 0.0D || !Double.isFinite(correction)) return 0.0D;
        // For example, 200 with a correction of 1.5 gives 300; a negative correction gives 0.
        double corrected = nativeAward * Math.max(0.0D, correction);
        return Double.isFinite(corrected) ? corrected : 0.0D;
    }
}
