// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that play-phase payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] data) { super(data); }
}
