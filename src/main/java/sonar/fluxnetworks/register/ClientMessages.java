/*
 * Defines the client-to-server messages for flux network screens and the test engine. Static
 * senders build a payload record, and register binds each record's type and codec to a server
 * handler. Each handler acts only while the sending player still has the menu with the given id
 * open. Network changes are checked against the player's access to the device and to the network.
 * Creating a network is followed by ServerMessages.updateAllNetworks.
 */
package sonar.fluxnetworks.register;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * Messages the client sends to the server, and how the server handles them. A token is the
 * container id of the menu the player has open.
 */
public final class ClientMessages {

    /**
     * Asks for a network's data; type {@link FluxNetwork#NBT_STATISTICS} asks for its statistics.
     */
    public static void updateNetwork(int token, @Nonnull FluxNetwork network, byte type) {
        // Only the network id is sent, and the server looks the network up again.
        PacketDistributor.sendToServer(new UpdateNetwork(token, network.getNetworkID(), type));
    }

    public static void requestTestEngineState(int containerId, @Nonnull BlockPos pos) {
        PacketDistributor.sendToServer(new RequestTestEngineState(containerId, pos));
    }

    public static void applyTestEngine(int containerId, @Nonnull BlockPos pos, boolean enabled,
                                       @Nonnull ContainerState output, @Nonnull ContainerState energy, int networkId) {
        // The engine is identified by position, and both energy values travel as tag snapshots.
        PacketDistributor.sendToServer(new ApplyTestEngine(containerId, pos, enabled, output, energy, networkId));
    }

    /**
     * Connects the device of the open menu to a network.
     */
    public static void setNetwork(int token, int networkId) {
        // Sends only the menu's container id, so the server finds the device through the menu it
        // has open, not through a position.
        PacketDistributor.sendToServer(new SetNetwork(token, networkId));
    }

    public static void createNetwork(int token, @Nonnull String name, @Nonnull SecurityLevel security) {
        PacketDistributor.sendToServer(new CreateNetwork(token, name, security));
    }

    /**
     * playToServer binds each type to its codec and handler. Both directions of each codec come
     * from the same record, so writer and reader stay in step.
     */
    static void register(@Nonnull PayloadRegistrar registrar) {
        registrar.playToServer(UpdateNetwork.TYPE, UpdateNetwork.STREAM_CODEC, ClientMessages::onUpdateNetwork);
        registrar.playToServer(RequestTestEngineState.TYPE, RequestTestEngineState.STREAM_CODEC,
                ClientMessages::onRequestTestEngineState);
        registrar.playToServer(ApplyTestEngine.TYPE, ApplyTestEngine.STREAM_CODEC, ClientMessages::onApplyTestEngine);
        registrar.playToServer(SetNetwork.TYPE, SetNetwork.STREAM_CODEC, ClientMessages::onSetNetwork);
        registrar.playToServer(CreateNetwork.TYPE, CreateNetwork.STREAM_CODEC, ClientMessages::onCreateNetwork);
    }

    private static void onUpdateNetwork(UpdateNetwork message, IPayloadContext context) {
        // context.player() is the sender, so every check below is made against that player's own
        // open menu.
        Player player = context.player();
        FluxNetwork network = FluxNetworkData.getNetwork(message.networkId());
        // A stale token from a closed menu is dropped. An unknown id gives INVALID, which is then
        // asked about access like any other network.
        if (player.containerMenu.containerId == message.token() && network.canPlayerAccess(player)) {
            ServerMessages.updateNetwork(player, network, message.nbtType());
        }
    }

    private static void onRequestTestEngineState(RequestTestEngineState message, IPayloadContext context) {
        Player player = context.player();
        // Checks only that the menu id matches and that a test engine stands at the position
        // before its state is sent back.
        if (player.containerMenu.containerId == message.containerId()
                && player.level().getBlockEntity(message.pos()) instanceof TileTestEngine engine) {
            ServerMessages.testEngineState(player, message.containerId(), engine);
        }
    }

    private static void onApplyTestEngine(ApplyTestEngine message, IPayloadContext context) {
        Player player = context.player();
        // The open menu must be a test engine menu for that same position, so a matching container
        // id alone cannot change another engine.
        if (player.containerMenu instanceof TestEngineMenu menu && menu.containerId == message.containerId()
                && menu.getBlockPos().equals(message.pos())
                && player.level().getBlockEntity(message.pos()) instanceof TileTestEngine engine
                && engine.canPlayerAccess(player)) {
            engine.applyConfiguration(message.enabled(), message.output(), message.energy(), message.networkId());
        }
    }

    private static void onSetNetwork(SetNetwork message, IPayloadContext context) {
        Player player = context.player();
        FluxNetwork network = FluxNetworkData.getNetwork(message.networkId());
        // Both the device and the target network must grant access. An unknown network id fails
        // isValid, so the device is never connected to INVALID here.
        if (player.containerMenu instanceof FluxMenu menu && menu.containerId == message.token()
                && menu.mProvider instanceof TileFluxDevice device && device.canPlayerAccess(player)
                && network.isValid() && network.canPlayerAccess(player)) {
            // connect leaves the device's current network before joining and marks the block
            // entity changed.
            device.connect(network);
        }
    }

    private static void onCreateNetwork(CreateNetwork message, IPayloadContext context) {
        Player player = context.player();
        // Blank names are ignored and the rest is trimmed, so "  Base " makes a network named
        // "Base".
        if (player.containerMenu.containerId == message.token() && !message.name().isBlank()) {
            FluxNetworkData.createNetwork(player, message.name().trim(), message.security());
            ServerMessages.updateAllNetworks();
        }
    }

    record UpdateNetwork(int token, int networkId, byte nbtType) implements CustomPacketPayload {
        /**
         * Payload ids are namespaced through the mod's location helper, and client and server must
         * register the same names.
         */
        static final Type<UpdateNetwork> TYPE = new Type<>(FluxNetworks.location("update_network"));
        /**
         * Writes token, id and type in the order the reader reads them. Changing one side without
         * the other misreads every later field.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, UpdateNetwork> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> buffer.writeInt(message.token).writeInt(message.networkId).writeByte(message.nbtType),
                buffer -> new UpdateNetwork(buffer.readInt(), buffer.readInt(), buffer.readByte()));

        @Nonnull
        @Override
        public Type<UpdateNetwork> type() {
            return TYPE;
        }
    }

    record RequestTestEngineState(int containerId, BlockPos pos) implements CustomPacketPayload {
        static final Type<RequestTestEngineState> TYPE = new Type<>(FluxNetworks.location("request_test_engine_state"));
        static final StreamCodec<RegistryFriendlyByteBuf, RequestTestEngineState> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> buffer.writeInt(message.containerId).writeBlockPos(message.pos),
                buffer -> new RequestTestEngineState(buffer.readInt(), buffer.readBlockPos()));

        @Nonnull
        @Override
        public Type<RequestTestEngineState> type() {
            return TYPE;
        }
    }

    record ApplyTestEngine(int containerId, BlockPos pos, boolean enabled, ContainerState output,
                           ContainerState energy, int networkId) implements CustomPacketPayload {
        static final Type<ApplyTestEngine> TYPE = new Type<>(FluxNetworks.location("apply_test_engine"));
        /**
         * Field order on the wire is int, position, boolean, output state, energy state, then
         * network id, and decode follows it. Both ContainerState values are tags, so swapping them
         * would decode without error into the wrong fields.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ApplyTestEngine> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> {
                    buffer.writeInt(message.containerId).writeBlockPos(message.pos).writeBoolean(message.enabled);
                    ContainerState.STREAM_CODEC.encode(buffer, message.output);
                    ContainerState.STREAM_CODEC.encode(buffer, message.energy);
                    buffer.writeInt(message.networkId);
                },
                buffer -> new ApplyTestEngine(buffer.readInt(), buffer.readBlockPos(), buffer.readBoolean(),
                        ContainerState.STREAM_CODEC.decode(buffer), ContainerState.STREAM_CODEC.decode(buffer),
                        buffer.readInt()));

        @Nonnull
        @Override
        public Type<ApplyTestEngine> type() {
            return TYPE;
        }
    }

    record SetNetwork(int token, int networkId) implements CustomPacketPayload {
        static final Type<SetNetwork> TYPE = new Type<>(FluxNetworks.location("set_network"));
        static final StreamCodec<RegistryFriendlyByteBuf, SetNetwork> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> buffer.writeInt(message.token).writeInt(message.networkId),
                buffer -> new SetNetwork(buffer.readInt(), buffer.readInt()));

        @Nonnull
        @Override
        public Type<SetNetwork> type() {
            return TYPE;
        }
    }

    record CreateNetwork(int token, String name, SecurityLevel security) implements CustomPacketPayload {
        static final Type<CreateNetwork> TYPE = new Type<>(FluxNetworks.location("create_network"));
        /**
         * writeEnum sends the constant's ordinal, so the order of SecurityLevel's constants must
         * match on client and server.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CreateNetwork> STREAM_CODEC = StreamCodec.ofMember(
                (message, buffer) -> buffer.writeInt(message.token).writeUtf(message.name).writeEnum(message.security),
                buffer -> new CreateNetwork(buffer.readInt(), buffer.readUtf(), buffer.readEnum(SecurityLevel.class)));

        @Nonnull
        @Override
        public Type<CreateNetwork> type() {
            return TYPE;
        }
    }

    private ClientMessages() {
    }
}
