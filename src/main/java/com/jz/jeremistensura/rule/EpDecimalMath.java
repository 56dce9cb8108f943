package com.jz.jeremistensura.rule;

/** Pure helpers of the decimal EP rule. Non-finite input never produces a non-finite result. */
public final class EpDecimalMath {
    private EpDecimalMath() {}

    /**
     * The EP total a reading should have after its observed gain is scaled by the correction:
     * base + gain × correction. For example, base 0, gain 200 and correction 0.1 give 20. A
     * negative gain or correction counts as 0, and a non-finite product leaves the base.
     */
    public static double correctObservedGainTarget(double base, double observedGain, double correction) {
        if (!Double.isFinite(base)) return 0.0D;
        if (!Double.isFinite(observedGain) || !Double.isFinite(correction)) return base;
        double corrected = Math.max(0.0D, observedGain) * Math.max(0.0D, correction);
        return Double.isFinite(base + corrected) ? base + corrected : base;
    }
}
