// Stand-in for Minecraft's RelativeMovement.
package net.minecraft.world.entity;

import java.util.Set;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

    public static final Set<RelativeMovement> ALL = Set.of(values());
    public static final Set<RelativeMovement> ROTATION = Set.of(Y_ROT, X_ROT);

}
