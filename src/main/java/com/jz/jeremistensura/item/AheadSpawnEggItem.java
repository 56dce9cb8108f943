package com.jz.jeremistensura.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A spawn egg used in the air: it spawns two blocks ahead of the player. */
public abstract class AheadSpawnEggItem extends Item {
    protected AheadSpawnEggItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel server)) return InteractionResultHolder.success(stack);
        Vec3 look = player.getLookAngle();
        BlockPos ahead = BlockPos.containing(player.getX() + look.x * 2.0D, player.getY(), player.getZ() + look.z * 2.0D);
        return spawn(server, ahead, player, stack)
                ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }

    /** Spawns at pos and uses up the egg; false, after telling the player why, when nothing spawned. */
    protected abstract boolean spawn(ServerLevel level, BlockPos pos, Player player, ItemStack stack);
}
