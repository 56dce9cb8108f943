// Stand-in for Minecraft's BlockBehaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public abstract class BlockBehaviour implements ItemLike {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }
    @Override public abstract Item asItem();

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = explosionResistance; return this; }
        public Properties strength(float value) { return strength(value, value); }
        public Properties instabreak() { return strength(0.0F); }
        /**
         * Only collision is turned off here; Minecraft's version also marks the block as not
         * occluding.
         */
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public float getExplosionResistance() { return explosionResistance; }
    }
}
