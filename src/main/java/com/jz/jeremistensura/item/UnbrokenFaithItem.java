/*
 * Gives a sword a selectable mode and GeckoLib animations. The mode is an int ordinal in the
 * stack's custom data; shift-use cycles it on the server, and plain use starts an open-ended
 * block. The public mode and playParry methods let callers read the selection and play the parry
 * animation. Hits and block breaks that the base sword accepts trigger their own animations
 * through one shared controller.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.UnbrokenFaithRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class UnbrokenFaithItem extends SwordItem implements GeoItem {
    /**
     * Custom-data key holding the mode ordinal; it is prefixed to keep it apart from other
     * entries.
     */
    private static final String MODE_KEY = "JTsUnbrokenFaithMode";
    private static final String CONTROLLER = "faith_controller";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The order of the constants is the stored value and the cycling order, so reordering or
     * inserting one changes what existing stacks read as.
     */
    public enum Mode { BASE, FIRE, DARKNESS, DIVINE }

    public UnbrokenFaithItem(Tier tier, Properties props) {
        super(tier, props);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * A missing key reads as 0, so new stacks are BASE. floorMod maps any stored int into range:
     * -1 gives DIVINE and 5 gives FIRE.
     */
    public static Mode mode(ItemStack stack) {
        int i = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt(MODE_KEY);
        return Mode.values()[Math.floorMod(i, Mode.values().length)];
    }

    /**
     * Copies the tag, writes the ordinal and sets a new component, leaving other custom-data keys
     * as they were.
     */
    private static void setMode(ItemStack stack, Mode mode) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.putInt(MODE_KEY, mode.ordinal());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                // Advances one step and wraps, so DIVINE goes back to BASE. It runs only on the
                // server, which then syncs the stack and sends the message.
                Mode next = Mode.values()[(mode(stack).ordinal() + 1) % Mode.values().length];
                setMode(stack, next);
                player.displayClientMessage(Component.literal("Unbroken Faith: " + next.name())
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // Plain use holds the item up with the block animation for up to 72,000 ticks; the sword
        // itself does nothing further while held.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    /**
     * Does nothing on the client, or when the blocker's current use item is not this sword, so it
     * can be called for any blocking player.
     */
    public static void playParry(Player blocker) {
        if (!(blocker.level() instanceof ServerLevel server)) return;
        ItemStack stack = blocker.getUseItem();
        if (stack.getItem() instanceof UnbrokenFaithItem faith) {
            faith.triggerAnim(blocker, GeoItem.getOrAssignId(stack, server), CONTROLLER, "parry");
        }
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The animation plays only when the base sword reports a hit, and only on the server,
        // which syncs the trigger to clients.
        boolean hit = super.hurtEnemy(stack, target, attacker);
        if (hit && attacker.level() instanceof ServerLevel level) {
            triggerAnim(attacker, GeoItem.getOrAssignId(stack, level), CONTROLLER, "attack");
        }
        return hit;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState block, BlockPos pos, LivingEntity miner) {
        // As with hits, the "block_break" animation follows only a successful mine on the server.
        boolean result = super.mineBlock(stack, level, block, pos, miner);
        if (result && level instanceof ServerLevel server) {
            triggerAnim(miner, GeoItem.getOrAssignId(stack, server), CONTROLLER, "block_break");
        }
        return result;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Mode: " + mode(stack).name()).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Shift + Right Click: switch mode  |  Right Click: block")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Base: bypass resistances; Fire / Darkness / Divine: elemental attacks")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private UnbrokenFaithRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request and then reused.
                if (renderer == null) renderer = new UnbrokenFaithRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Every triggerAnim call in this class names this controller, and each trigger name passed
        // must be one of the three registered below.
        controllers.add(new AnimationController<>(this, CONTROLLER, 2, state -> {
            state.setAnimation(RawAnimation.begin().thenLoop("animation.unbroken_faith.idle"));
            return PlayState.CONTINUE;
        })
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.unbroken_faith.attack"))
                .triggerableAnim("block_break", RawAnimation.begin().thenPlay("animation.unbroken_faith.block_break"))
                .triggerableAnim("parry", RawAnimation.begin().thenPlay("animation.unbroken_faith.parry")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
