// Stand-in for NeoForge's PlayerEvent and its nested player events.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override public Player getEntity() { return player; }

    /** After death or on return from the End; getEntity() is the new player. */
    public static class Clone extends PlayerEvent {
        private final Player original;
        /**
         * Stored without a getter here; NeoForge's Clone exposes it as isWasDeath.
         */
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() { return original; }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        /**
         * Stored without a getter here; NeoForge offers isEndConquered.
         */
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

    }

    public static class LoadFromFile extends PlayerEvent {
        private final java.io.File playerDirectory;
        private final String playerUUID;

        public LoadFromFile(Player player, java.io.File playerDirectory, String playerUUID) {
            super(player);
            this.playerDirectory = playerDirectory;
            this.playerUUID = playerUUID;
        }

        /**
         * Any suffix is accepted here; NeoForge rejects the reserved dat suffix with an
         * IllegalArgumentException.
         */
        public java.io.File getPlayerFile(String suffix) { return new java.io.File(playerDirectory, playerUUID + "." + suffix); }
    }

    public static class SaveToFile extends PlayerEvent {
        private final java.io.File playerDirectory;
        private final String playerUUID;

        public SaveToFile(Player player, java.io.File playerDirectory, String playerUUID) {
            super(player);
            this.playerDirectory = playerDirectory;
            this.playerUUID = playerUUID;
        }

        /**
         * As in LoadFromFile, there is no check for the reserved dat suffix, which NeoForge
         * refuses.
         */
        public java.io.File getPlayerFile(String suffix) { return new java.io.File(playerDirectory, playerUUID + "." + suffix); }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;
        private final Container craftMatrix;

        public ItemCraftedEvent(Player player, ItemStack crafting, Container craftMatrix) {
            super(player);
            this.crafting = crafting;
            this.craftMatrix = craftMatrix;
        }

        public ItemStack getCrafting() { return crafting; }
        public Container getInventory() { return craftMatrix; }
    }
}
