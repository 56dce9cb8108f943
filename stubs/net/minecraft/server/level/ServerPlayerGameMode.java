// Stand-in for Minecraft's ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        return true;
    }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /** The player breaks a block: posts PlayerInteractEvent.LeftClickBlock (START) and BlockEvent.BreakEvent, then removes it. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(
                player, pos, null, net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem();
        if (!tool.isEmpty()) tool.getItem().mineBlock(tool, level, state, pos, player);
        // Only removes the block here, with no drops; the game's destroyBlock also calls the
        // block's own break handling, which drops its loot for a survival player using a fitting
        // tool.
        return level.removeBlock(pos, false);
    }
}
