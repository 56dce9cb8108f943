package com.jz.jeremistensura.rule;

/** Pure helpers of the decimal EP rule. Non-finite input never produces a non-finite result. */
public final class EpDecimalMath {
    private EpDecimalMath() {}

    /**
     * base + gain × correction, e.g. 0 + 200 × 0.1 = 20; a negative gain or correction counts as 0,
     * and a non-finite product leaves the base.
     */
    public static double correctObservedGainTarget(double base, double observedGain, double correction) {
        if (!Double.isFinite(base)) return 0.0D;
        if (!Double.isFinite(observedGain) || !Double.isFinite(correction)) return base;
        double corrected = Math.max(0.0D, observedGain) * Math.max(0.0D, correction);
        return Double.isFinite(base + corrected) ? base + corrected : base;
    }
}
