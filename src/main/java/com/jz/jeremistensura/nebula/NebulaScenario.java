/*
 * Tracks one Nebula's hunt: a point target, an end tick, the progress so far and the players who
 * contributed. The state moves only from ACTIVE to COMPLETED or FAILED, and once it leaves ACTIVE
 * any further scoring is ignored.
 */
package com.jz.jeremistensura.nebula;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A Nebula's shared hunting scenario: its members earn points together (a kill is 1, a boss 5)
 * before the deadline. Members who score become participants.
 */
public final class NebulaScenario {
    public enum State { ACTIVE, COMPLETED, FAILED }

    private final UUID nebula;
    private final int target;
    private final long endTick;
    private final Set<UUID> participants = new LinkedHashSet<>();
    private State state = State.ACTIVE;
    private int progress;

    NebulaScenario(UUID nebula, int target, long endTick) {
        this.nebula = nebula;
        this.target = target;
        this.endTick = endTick;
    }

    public State state() { return state; }
    public Collection<UUID> participants() { return Collections.unmodifiableSet(participants); }
    public UUID nebula() { return nebula; }
    public int target() { return target; }
    public int progress() { return progress; }
    long endTick() { return endTick; }

    void score(UUID player, int points) {
        if (state != State.ACTIVE) return;
        participants.add(player);
        progress += points;
        // Reaching or passing the target completes the hunt at once, before the end tick: with a
        // target of 40, progress 38 plus a boss's 5 gives 43 and completes it.
        if (progress >= target) state = State.COMPLETED;
    }

    void fail() { if (state == State.ACTIVE) state = State.FAILED; }
}
