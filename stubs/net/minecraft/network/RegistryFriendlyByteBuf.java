// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf: the buffer play packets and
// menu extra data are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
