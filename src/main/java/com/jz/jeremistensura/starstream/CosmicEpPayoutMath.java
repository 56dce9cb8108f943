package com.jz.jeremistensura.starstream;

/** Pure EP payout formulas used by cosmic awakening trials. */
public final class CosmicEpPayoutMath {
    private CosmicEpPayoutMath() {
    }

    /** Adds twice the starting base maximum on top of the current base maximum. */
    public static double targetMaximum(double currentBaseMaximum, double startingBaseMaximum) {
        // Example: current 1500 and starting 1000 give 3500.
        return currentBaseMaximum + 2.0 * startingBaseMaximum;
    }

    /** Adds twice the starting current-EP to whichever is higher: current current-EP or starting current-EP. */
    public static double targetCurrent(double currentCurrentEp, double startingCurrentEp) {
        // Example: current 300 and starting 500 give 500 + 1000 = 1500.
        return Math.max(currentCurrentEp, startingCurrentEp) + 2.0 * startingCurrentEp;
    }

    /**
     * Death during a trial ignores gains above the victim's starting maximum, then transfers
     * 20% of that eligible maximum.
     */
    public static double deathTransfer(double currentBaseMaximum, double startingBaseMaximum) {
        // A non-finite or non-positive starting maximum falls back to the whole current maximum.
        double eligibleMaximum = Double.isFinite(startingBaseMaximum) && startingBaseMaximum > 0.0
            ? Math.min(currentBaseMaximum, startingBaseMaximum)
            : currentBaseMaximum;
        return eligibleMaximum * 0.2;
    }
}
