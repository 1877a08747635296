// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: one level, its players and its tick.
// The level is saved to a tag and a new server loads from one; players join by name, one of them as the
// player of this machine's client (Minecraft.getInstance()).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {

    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final CompoundTag savedData;
    private final ServerLevel overworld;
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Starts a server with a new, empty level.
     */
    public MinecraftServer() {
        this(new CompoundTag());
    }

    private MinecraftServer(CompoundTag saved) {
        savedData = saved.getCompound("data");
        overworld = new ServerLevel(this, new DimensionDataStorage(savedData, registries));
        ServerLifecycleHooks.handleServerAboutToStart(this);
        CompoundTag blocks = saved.getCompound("blocks");
        for (String key : blocks.getAllKeys()) {
            CompoundTag block = blocks.getCompound(key);
            BlockPos pos = new BlockPos(block.getInt("x"), block.getInt("y"), block.getInt("z"));
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("block"))).defaultBlockState();
            overworld.getBlockStates().put(pos, state);
            BlockEntity blockEntity = block.contains("blockEntity")
                    ? BlockEntity.loadStatic(pos, state, block.getCompound("blockEntity"), registries) : null;
            if (blockEntity != null) {
                overworld.setBlockEntity(blockEntity);
            }
        }
    }

    /**
     * Starts a server with the level a {@link #save()} wrote.
     */
    public static MinecraftServer load(CompoundTag saved) {
        return new MinecraftServer(saved);
    }

    public CompoundTag save() {
        overworld.getDataStorage().save();
        CompoundTag blocks = new CompoundTag();
        for (Map.Entry<BlockPos, BlockState> entry : overworld.getBlockStates().entrySet()) {
            BlockPos pos = entry.getKey();
            CompoundTag block = new CompoundTag();
            block.putInt("x", pos.getX());
            block.putInt("y", pos.getY());
            block.putInt("z", pos.getZ());
            block.putString("block", BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).toString());
            BlockEntity blockEntity = overworld.getBlockEntity(pos);
            if (blockEntity != null) {
                block.put("blockEntity", blockEntity.saveWithId(registries));
            }
            blocks.put(Integer.toString(blocks.getAllKeys().size()), block);
        }
        CompoundTag saved = new CompoundTag();
        saved.put("blocks", blocks);
        saved.put("data", savedData.copy());
        return saved;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * A player joins as the player of this machine's client.
     */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(this, overworld, name);
        player.setClient(new LocalPlayer(player, name));
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player = player.getClient();
        return join(player);
    }

    /**
     * A player joins from another client, which this machine does not show.
     */
    public ServerPlayer addOtherPlayer(String name) {
        return join(new ServerPlayer(this, overworld, name));
    }

    private ServerPlayer join(ServerPlayer player) {
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * One server tick: block entities, then closing menus that are no longer valid, then the
     * end-of-tick event.
     */
    public void tickServer() {
        overworld.tickBlockEntities();
        for (ServerPlayer player : players) {
            if (player.containerMenu != player.inventoryMenu && !player.containerMenu.stillValid(player)) {
                player.closeContainer();
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
