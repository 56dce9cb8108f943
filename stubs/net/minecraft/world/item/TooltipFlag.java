// Stand-in for Minecraft's TooltipFlag.
package net.minecraft.world.item;

/**
 * Lacks the isAdvanced method the game's interface declares.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isCreative() { return creative; }
    }
}
