// Stand-in for Minecraft's TieredItem.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        // Keeps a durability already set on the properties, where the game's constructor always
        // uses the tier's uses.
        super(properties.durability(properties.maxDamage > 0 ? properties.maxDamage : tier.getUses()));
        this.tier = tier;
    }

}
