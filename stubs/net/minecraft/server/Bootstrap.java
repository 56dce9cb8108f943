// Stand-in for Minecraft's Bootstrap: loads the vanilla registries' content before anything reads them.
package net.minecraft.server;

public class Bootstrap {
    private static boolean done;

    /**
     * Only makes these classes initialize, once; Minecraft's bootstrap does further setup.
     */
    public static void bootStrap() {
        if (done) return;
        done = true;
        touch(net.minecraft.world.level.block.Blocks.AIR);
        touch(net.minecraft.world.item.Items.AIR);
        touch(net.minecraft.world.entity.EntityType.PLAYER);
        touch(net.minecraft.world.effect.MobEffects.REGENERATION);
        touch(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        touch(net.minecraft.sounds.SoundEvents.BELL_BLOCK);
        touch(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY);
        touch(net.minecraft.world.damagesource.DamageTypes.GENERIC);
    }

    private static void touch(Object o) { }
}
