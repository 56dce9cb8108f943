/*
 * Holds the pure text and tick rules behind SkillFeedback: whether a message reads as an
 * activation failure, found by matching lowercase phrases, and whether a failure or status may be
 * shown, given the last failure's text and game tick. It keeps no state and touches no game
 * objects, so each method works on plain values alone.
 */
package com.jz.jeremistensura.skill;

import java.util.Locale;

public final class SkillFeedbackPolicy {
    private SkillFeedbackPolicy() {}

    /**
     * Null or blank text is never a failure. Other text is lowercased with Locale.ROOT so matching
     * does not depend on the default locale. Any single phrase match is enough, whatever the rest
     * of the message says.
     */
    public static boolean isActivationFailure(String raw) {
        if (raw == null || raw.isBlank()) return false;
        String text = raw.toLowerCase(Locale.ROOT);
        // Many phrases end in a space so a following word is needed, e.g. "You need 50 MP" matches
        // "need ".
        return text.contains("not enough")
            || text.contains("insufficient")
            || text.contains("lack of ")
            || text.contains("lacking ")
            || text.contains("ran out of ")
            || text.contains("out of mp")
            || text.contains("out of aura")
            || text.contains("out of magicules")
            || text.contains("requires ")
            || text.contains("requirement")
            || text.contains("required to ")
            || text.contains("need ")
            || text.contains("needs ")
            || text.contains("must ")
            || text.contains("cannot ")
            || text.contains("can't ")
            || text.contains("couldn't ")
            || text.contains("could not ")
            || text.contains("unable to ")
            || text.contains("on cooldown")
            || text.contains("cooling down")
            || text.contains("cooldown remaining")
            || text.contains("on cd")
            || text.contains("not ready")
            || text.contains("not available")
            || text.contains("unavailable")
            || text.contains("not active")
            || text.contains("not learned")
            || text.contains("not owned")
            || text.contains("not mastered")
            || text.contains("not unlocked")
            || text.contains("not permitted")
            || text.contains("no valid ")
            || text.contains("no eligible ")
            || text.contains("no nearby ")
            || text.contains("no target")
            || text.contains("look at ")
            || text.contains("look directly ")
            || text.contains("too far")
            || text.contains("too close")
            || text.contains("already active")
            || text.contains("already attempted")
            || text.contains("already in use")
            || text.contains("slots are full")
            || text.contains("is full")
            || text.contains("not in range")
            || text.contains("not within ")
            || text.contains("is locked")
            || text.contains("blocked:")
            || text.contains("cannot activate")
            || text.contains("could activate")
            || text.contains("couldn't activate")
            || text.contains("cannot use ")
            || text.contains("can't use ")
            || text.contains("can only ")
            || text.contains("only works ")
            || text.contains("isn't available")
            || text.contains("you don't have ")
            || text.contains("no selected mode")
            || text.contains("skipped unavailable")
            || text.contains("skipped interactive mode")
            || text.contains("failed to activate")
            || text.contains("couldn't be activated")
            || text.contains("is still sealed")
            || text.contains("missing ")
            || text.contains("not met")
            || text.contains("choose your skill modes")
            || text.contains("failed: ")
            || text.contains("too weak")
            || text.contains("does not have ")
            || text.contains("doesn't have ")
            || text.contains("no charge")
            || text.contains("no stored ")
            || text.contains("no blessing slot")
            || text.contains("no thinking being")
            || text.contains("no random ")
            || text.contains("no ability ")
            || text.contains("no necrosis target")
            || text.contains("has not ")
            || text.contains("is not archived")
            || text.contains("not awakened")
            || text.contains("is disabled")
            || text.contains("is recovering")
            || text.contains("still recovering")
            || text.contains("unlocks when")
            || text.contains("only recognizes")
            || text.contains("is too high")
            || text.contains("is too low")
            || text.contains("are too low")
            || text.contains("only players can")
            || text.contains("only five ")
            || text.contains("only a 7th")
            || text.contains("invalid adaptation")
            || text.contains("struck nothing")
            || text.contains("missed.")
            || text.contains(" failed.")
            || (text.contains("activate ") && text.endsWith(" first."));
    }

    /**
     * True only for 0 to 59 ticks after the last failure, e.g. lastTick 100 gives true at tick 159
     * and false at 160. A tick earlier than lastTick, as after a clock reset, gives false.
     */
    public static boolean shouldPreserveFailure(long lastTick, long tick) {
        return tick >= lastTick && tick - lastTick < 60L;
    }

    /**
     * Always sends when there is no previous text or time has gone backwards. Otherwise the same
     * text needs a 40-tick gap and different text needs 10, e.g. after "X" at tick 100 another "X"
     * is blocked at 139 but sent at 140, while different text is sent at 110. The next text must
     * be non-null because equals is called on it.
     */
    public static boolean shouldSend(String last, long lastTick, String next, long tick) {
        if (last == null || tick < lastTick) return true;
        long cooldown = next.equals(last) ? 40L : 10L;
        return tick - lastTick >= cooldown;
    }
}
