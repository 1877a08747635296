/*
 * Keeps every flux network and each player's personal network in one saved-data object on the
 * overworld, reached through the static get(). New networks take ids from a counter that is saved
 * with them. Lookups by id return INVALID for unknown ids. Each server tick runs ordinary networks
 * first, then personal ones. save writes both maps and the counter into one tag, and load rebuilds
 * the maps keyed by the id or owner read from each entry.
 */
package sonar.fluxnetworks.common.connection;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import sonar.fluxnetworks.api.network.SecurityLevel;

/**
 * The server's flux networks and personal networks, saved with the overworld.
 */
public final class FluxNetworkData extends SavedData {

    private static final String NETWORK_DATA = "fluxnetworks_data";
    private static final int DEFAULT_COLOR = 0x2BD4D4;

    private final Map<Integer, FluxNetwork> mNetworks = new LinkedHashMap<>();
    private final Map<UUID, PersonalFluxNetwork> mPersonalNetworks = new HashMap<>();
    /**
     * Next id to hand out. It starts at 1 for a fresh world and is saved, so a restart continues
     * the sequence.
     */
    private int mUniqueID = 1;

    @Nonnull
    public static FluxNetworkData get() {
        // Loads the data from disk on first use and caches it in the overworld's storage, so later
        // calls return the same object. It goes through the current server, so it needs a running
        // server.
        return ServerLifecycleHooks.getCurrentServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(FluxNetworkData::new, FluxNetworkData::load), NETWORK_DATA);
    }

    /**
     * @return the network of that id, or {@link FluxNetwork#INVALID}
     */
    @Nonnull
    public static FluxNetwork getNetwork(int id) {
        // An id that was never created gives INVALID, never null, so callers test isValid.
        return get().mNetworks.getOrDefault(id, FluxNetwork.INVALID);
    }

    @Nonnull
    public static Collection<FluxNetwork> getAllNetworks() {
        // Returns the map's live values view, so it iterates in creation or load order and
        // reflects later changes.
        return get().mNetworks.values();
    }

    @Nonnull
    public static PersonalFluxNetwork getOrCreatePersonalNetwork(@Nonnull UUID owner) {
        // Creates and stores an empty personal network the first time an owner asks. This path
        // does not mark the data dirty; the next onEndServerTick does.
        return get().mPersonalNetworks.computeIfAbsent(owner, PersonalFluxNetwork::new);
    }

    @Nonnull
    public static FluxNetwork createNetwork(@Nonnull Player owner, @Nonnull String name, @Nonnull SecurityLevel security) {
        FluxNetworkData data = get();
        // Takes the current counter, then increments it: with mUniqueID at 5 the network gets id 5
        // and the next one gets 6.
        FluxNetwork network = new FluxNetwork(data.mUniqueID++, name, DEFAULT_COLOR, owner.getUUID(), security);
        data.mNetworks.put(network.getNetworkID(), network);
        data.setDirty();
        return network;
    }

    /**
     * Runs every network's transfer cycle, then ends the tick of every personal network.
     */
    public static void onEndServerTick() {
        FluxNetworkData data = get();
        data.mNetworks.values().forEach(FluxNetwork::onEndServerTick);
        data.mPersonalNetworks.values().forEach(PersonalFluxNetwork::onEndServerTick);
        // Marks the data dirty on every tick in which any network exists, so whatever the tick
        // cycles changed is written at the next save.
        if (!data.mNetworks.isEmpty() || !data.mPersonalNetworks.isEmpty()) {
            data.setDirty();
        }
    }

    @Nonnull
    private static FluxNetworkData load(@Nonnull CompoundTag tag, @Nonnull HolderLookup.Provider provider) {
        FluxNetworkData data = new FluxNetworkData();
        data.mUniqueID = tag.getInt("uniqueID");
        CompoundTag networks = tag.getCompound("networks");
        for (String key : networks.getAllKeys()) {
            FluxNetwork network = new FluxNetwork();
            network.readCustomTag(networks.getCompound(key), FluxNetwork.NBT_SAVE);
            // The map key is the id stored in the network's own tag, so the tag keys written by
            // save only need to be unique.
            data.mNetworks.put(network.getNetworkID(), network);
        }
        CompoundTag personal = tag.getCompound("personal");
        for (String key : personal.getAllKeys()) {
            PersonalFluxNetwork network = PersonalFluxNetwork.load(personal.getCompound(key));
            data.mPersonalNetworks.put(network.getOwnerUUID(), network);
        }
        return data;
    }

    @Nonnull
    @Override
    public CompoundTag save(@Nonnull CompoundTag tag, @Nonnull HolderLookup.Provider provider) {
        tag.putInt("uniqueID", mUniqueID);
        CompoundTag networks = new CompoundTag();
        for (FluxNetwork network : mNetworks.values()) {
            CompoundTag networkTag = new CompoundTag();
            network.writeCustomTag(networkTag, FluxNetwork.NBT_SAVE);
            networks.put(Integer.toString(network.getNetworkID()), networkTag);
        }
        tag.put("networks", networks);
        CompoundTag personal = new CompoundTag();
        mPersonalNetworks.forEach((owner, network) -> personal.put(owner.toString(), network.save()));
        tag.put("personal", personal);
        return tag;
    }
}
