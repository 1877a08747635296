/*
 * Builds the server-to-client payloads and registers how the client handles them. Network updates
 * pack each network into a CompoundTag keyed by its id as a string, written by
 * FluxNetwork.writeCustomTag at the given type, and ClientCache.updateNetworks gets the whole map
 * with that type; the full list always uses FluxNetwork.NBT_BASIC. Test engine state copies the
 * engine's flags and energy figures into a record that a stream codec writes field by field, and
 * the client applies it only to the matching open menu. Senders cast the player to ServerPlayer,
 * so they must be called with a server-side player.
 */
package sonar.fluxnetworks.register;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.client.ClientCache;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * Messages the server sends to clients, and how the client handles them.
 */
public final class ServerMessages {

    /**
     * Sends one network's data of that type to the player.
     */
    public static void updateNetwork(@Nonnull Player player, @Nonnull FluxNetwork network, byte type) {
        // A one-entry map in the same shape as the full list, so network id 5 becomes key "5" and
        // the client reads both kinds of message with one handler.
        CompoundTag networks = new CompoundTag();
        networks.put(Integer.toString(network.getNetworkID()), writeNetwork(network, type));
        // A client-side player makes this cast throw ClassCastException.
        PacketDistributor.sendToPlayer((ServerPlayer) player, new UpdateNetworks(networks, type));
    }

    /**
     * Sends the list of every network to a player who joins.
     */
    public static void sendAllNetworks(@Nonnull Player player) {
        PacketDistributor.sendToPlayer((ServerPlayer) player, allNetworks());
    }

    /**
     * Sends the list of every network to every player.
     */
    public static void updateAllNetworks() {
        // allNetworks() runs once per call, so every network is serialised once and the same
        // payload goes to all players.
        PacketDistributor.sendToAllPlayers(allNetworks());
    }

    /**
     * containerId lets the client drop the update if it has since opened another menu.
     */
    public static void testEngineState(@Nonnull Player player, int containerId, @Nonnull TileTestEngine engine) {
        PacketDistributor.sendToPlayer((ServerPlayer) player, new TestEngineState(containerId, engine.isEnabled(),
                engine.getOutputPerTick().toContainerState(), engine.isAuthorized(),
                engine.getLastTickOutput().toContainerState(), engine.getNeighborReceivable().toContainerState(),
                engine.getEnergyState()));
    }

    @Nonnull
    private static UpdateNetworks allNetworks() {
        CompoundTag networks = new CompoundTag();
        // With no networks the tag stays empty, and the client still gets a full-list message.
        for (FluxNetwork network : FluxNetworkData.getAllNetworks()) {
            networks.put(Integer.toString(network.getNetworkID()), writeNetwork(network, FluxNetwork.NBT_BASIC));
        }
        return new UpdateNetworks(networks, FluxNetwork.NBT_BASIC);
    }

    @Nonnull
    private static CompoundTag writeNetwork(@Nonnull FluxNetwork network, byte type) {
        // A fresh tag per network keeps each entry to that network's own fields.
        CompoundTag tag = new CompoundTag();
        network.writeCustomTag(tag, type);
        return tag;
    }

    /**
     * Called from Messaging.register; both payloads are registered as play-phase and client-bound.
     */
    static void register(@Nonnull PayloadRegistrar registrar) {
        registrar.playToClient(UpdateNetworks.TYPE, UpdateNetworks.STREAM_CODEC,
                (message, context) -> ClientCache.updateNetworks(message.networks(), message.nbtType()));
        registrar.playToClient(TestEngineState.TYPE, TestEngineState.STREAM_CODEC, ServerMessages::onTestEngineState);
    }

    /**
     * Updates the open Test Engine menu; the network the player picked and has not applied yet stays.
     */
    private static void onTestEngineState(TestEngineState message, IPayloadContext context) {
        // The pattern match fails for any other menu type, and the id check skips a Test Engine
        // menu newer than the one this state was sent for.
        if (context.player().containerMenu instanceof TestEngineMenu menu && menu.containerId == message.containerId()) {
            menu.update(message.enabled(), message.output(), message.authorized(), message.lastTickOutput(),
                    message.neighborReceivable(), message.energy(), menu.getNetworkId());
        }
    }

    /**
     * Networks by id; {@link FluxNetwork#NBT_BASIC} is the full list.
     */
    record UpdateNetworks(CompoundTag networks, byte nbtType) implements CustomPacketPayload {
        static final Type<UpdateNetworks> TYPE = new Type<>(FluxNetworks.location("update_networks"));
        /**
         * Writes the tag and then the type byte; the decoder reads in that same order, so changing
         * one side alone breaks the message.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, UpdateNetworks> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> {
                    ByteBufCodecs.COMPOUND_TAG.encode(buffer, message.networks);
                    buffer.writeByte(message.nbtType);
                },
                buffer -> new UpdateNetworks(ByteBufCodecs.COMPOUND_TAG.decode(buffer), buffer.readByte()));

        @Nonnull
        @Override
        public Type<UpdateNetworks> type() {
            return TYPE;
        }
    }

    /**
     * The codec writes the fields in record order: id, enabled, output, authorized, last tick
     * output, neighbor receivable, energy.
     */
    record TestEngineState(int containerId, boolean enabled, ContainerState output, boolean authorized,
                           ContainerState lastTickOutput, ContainerState neighborReceivable,
                           ContainerState energy) implements CustomPacketPayload {
        static final Type<TestEngineState> TYPE = new Type<>(FluxNetworks.location("test_engine_state"));
        static final StreamCodec<RegistryFriendlyByteBuf, TestEngineState> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> {
                    // Unlike the data RegistryMenuTypes reads when the menu opens, this carries no
                    // block position and no trailing int.
                    buffer.writeInt(message.containerId).writeBoolean(message.enabled);
                    ContainerState.STREAM_CODEC.encode(buffer, message.output);
                    buffer.writeBoolean(message.authorized);
                    ContainerState.STREAM_CODEC.encode(buffer, message.lastTickOutput);
                    ContainerState.STREAM_CODEC.encode(buffer, message.neighborReceivable);
                    ContainerState.STREAM_CODEC.encode(buffer, message.energy);
                },
                buffer -> new TestEngineState(buffer.readInt(), buffer.readBoolean(),
                        ContainerState.STREAM_CODEC.decode(buffer), buffer.readBoolean(),
                        ContainerState.STREAM_CODEC.decode(buffer), ContainerState.STREAM_CODEC.decode(buffer),
                        ContainerState.STREAM_CODEC.decode(buffer)));

        @Nonnull
        @Override
        public Type<TestEngineState> type() {
            return TYPE;
        }
    }

    private ServerMessages() {
    }
}
