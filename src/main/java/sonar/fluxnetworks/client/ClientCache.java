package sonar.fluxnetworks.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.common.connection.FluxNetwork;

/**
 * The client's copies of the server's networks.
 */
public final class ClientCache {

    private static final Map<Integer, FluxNetwork> sNetworks = new HashMap<>();

    /**
     * @return the copy of that network, or {@link FluxNetwork#INVALID}
     */
    @Nonnull
    public static FluxNetwork getNetwork(int id) {
        return sNetworks.getOrDefault(id, FluxNetwork.INVALID);
    }

    @Nonnull
    public static Collection<FluxNetwork> getAllNetworks() {
        return sNetworks.values();
    }

    /**
     * Reads networks the server sent; {@link FluxNetwork#NBT_BASIC} replaces the whole list.
     */
    public static void updateNetworks(@Nonnull CompoundTag networks, byte type) {
        if (type == FluxNetwork.NBT_BASIC) {
            sNetworks.clear();
        }
        for (String key : networks.getAllKeys()) {
            FluxNetwork network = sNetworks.computeIfAbsent(Integer.parseInt(key), id -> new FluxNetwork());
            network.readCustomTag(networks.getCompound(key), type);
        }
    }

    private ClientCache() {
    }
}
