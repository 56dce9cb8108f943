// Stand-in for Minecraft's GoalSelector: keeps goals by priority; each tick stops finished goals,
// starts usable ones whose flags are free (lower priority number wins) and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }
    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }
    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }

    private boolean blocked(Goal goal) {
        for (Goal.Flag f : goal.getFlags()) if (disabledFlags.contains(f)) return true;
        return false;
    }

    public void tick() {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning() && (blocked(w.getGoal()) || !w.canContinueToUse())) w.stop();
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        // Starting here never stops a running lower-priority goal sharing a flag, as the game
        // would; both then run.
        for (WrappedGoal w : new ArrayList<>(goals)) {
            EnumSet<Goal.Flag> flags = w.getGoal().getFlags();
            boolean free = flags.stream().noneMatch(taken::contains);
            if (!w.isRunning() && free && !blocked(w.getGoal()) && w.canUse()) w.start();
            if (w.isRunning()) taken.addAll(flags);
        }
        for (WrappedGoal w : new ArrayList<>(goals)) if (w.isRunning()) w.tick();
    }
}
