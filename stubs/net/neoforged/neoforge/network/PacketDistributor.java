// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor: delivers payloads in-process
// between the client's player and the server's players, encoded and decoded through their stream codecs.
// A player without a client gets nothing.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player sender = Minecraft.getInstance().player.getServerPlayer();
        deliver(payload, sender, true);
        for (CustomPacketPayload other : payloads) {
            deliver(other, sender, true);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.getClient() != null) {
            deliver(payload, player.getClient(), false);
            for (CustomPacketPayload other : payloads) {
                deliver(other, player.getClient(), false);
            }
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Player receiver, boolean toServer) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("No handler for " + payload.type().id() + (toServer ? " on the server" : " on the client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        // The payload is encoded, decoded and handled at once, inside the send call, and the
        // context gives only the receiving player, unlike NeoForge, which sends it and handles it
        // when it arrives.
        registration.handler().handle(received, () -> receiver);
    }

    private PacketDistributor() {
    }
}
