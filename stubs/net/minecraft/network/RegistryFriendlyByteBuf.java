// Stand-in for Minecraft's RegistryFriendlyByteBuf.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Carries no registry access.
     */
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] data) { super(data); }
}
