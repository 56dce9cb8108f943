// Stand-in for Minecraft's ServerPlayer: a connected player on the server. What the game would show
// on the player's screen (chat, action bar, menus) is printed as "[to NAME] text".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * The overlay flag is ignored, so action-bar text prints the same as chat. The real method
     * sends it to the client with the flag, and the client shows it above the hotbar when the flag
     * is set.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (message != null) System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source) || getAbilities().invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD); }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // This stub returns empty with no message. When the provider makes no menu for a
        // spectator, the real method also tells that player they cannot open the container.
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        sendSystemMessage(Component.literal("[menu] " + provider.getDisplayName().getString()));
        net.minecraft.network.RegistryFriendlyByteBuf data = openingExtraData;
        openingExtraData = null;
        // In a single-player client the local player's client shows the screen registered for the menu's type.
        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            net.minecraft.client.gui.screens.MenuScreens.openFor(this, menu.getType(), containerCounter, provider.getDisplayName(), data);
        }
        return OptionalInt.of(containerCounter);
    }

    /** The extra data the last menu opened with, as the client's menu factory would read it. */
    public net.minecraft.network.RegistryFriendlyByteBuf menuExtraData;
    private net.minecraft.network.RegistryFriendlyByteBuf openingExtraData;

    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        net.minecraft.network.RegistryFriendlyByteBuf data = new net.minecraft.network.RegistryFriendlyByteBuf();
        extraDataWriter.accept(data);
        menuExtraData = data;
        openingExtraData = data;
        return openMenu(provider);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        super.closeContainer();
        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) net.minecraft.client.gui.screens.MenuScreens.closeFor(this);
    }

    /**
     * The empty body plays nothing. In the game, this sends the sound to this player's client
     * only.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(target);
            target.addDuringTeleport(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = isDead();
        super.die(source);
        if (!wasDead && isDead() && level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        }
    }

    /** Copies what survives a respawn (or everything, on a dimension change) from the old player object. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
        }
        if (keepEverything) {
            getAttributes().assignAllValues(old.getAttributes());
            setHealth(old.getHealth());
            old.getActiveEffects().forEach(e -> forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(e), null));
        }
        CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        respawnPosition = old.respawnPosition;
        respawnDimension = old.respawnDimension;
    }

    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    /** The level the player is in, read back by the player list when they join. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    /**
     * This stub closes the connection with a "Disconnected" reason. The real
     * ServerPlayer.disconnect() only marks the player as disconnected and ejects passengers, and
     * it leaves the connection alone.
     */
    public void disconnect() { connection.disconnect(Component.literal("Disconnected")); }
}
