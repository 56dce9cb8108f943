/*
 * Picks the next station around a ring of six, moving forward, whose owner is valid and differs
 * from the given owner; ownerAt supplies each station's current owner.
 */
package com.jz.jeremistensura.scenario;

import java.util.function.IntUnaryOperator;

public final class SubwayStationTargeting {
    public static final int NO_TARGET = -1;

    private SubwayStationTargeting() {
    }

    public static int findNextEnemy(int owner, int afterStation, IntUnaryOperator ownerAt) {
        if (ownerAt == null || owner < 1 || owner > 6) {
            return NO_TARGET;
        }
        for (int step = 1; step <= 6; step++) {
            // Wraps through 1 to 6 starting after afterStation, e.g. afterStation 6 checks 1, 2
            // and so on up to 6, so afterStation itself is checked last.
            int candidate = Math.floorMod(afterStation - 1 + step, 6) + 1;
            int candidateOwner = ownerAt.applyAsInt(candidate);
            if (candidateOwner >= 1 && candidateOwner <= 6 && candidateOwner != owner) {
                return candidate;
            }
        }
        return NO_TARGET;
    }
}
