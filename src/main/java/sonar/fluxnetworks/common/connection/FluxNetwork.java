/*
 * One network: its id, name, colour, owner and security, lists of plugs, points and storages, and
 * a buffer of energy held between steps. Once a server tick, onEndServerTick drains Ultimate plugs
 * into the buffer and feeds points by priority, first from the buffer and then from storages. It
 * pushes what is left into storages, ends each device's cycle and then advances the statistics.
 * addEnergyContainer lets energy in directly, bounded by getBufferLimiter. The tag methods save or
 * read the common fields, plus the buffer for NBT_SAVE or the statistics for NBT_STATISTICS.
 */
package sonar.fluxnetworks.common.connection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.device.IFluxPlug;
import sonar.fluxnetworks.api.device.IFluxPoint;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.device.FluxConnectorHandler;
import sonar.fluxnetworks.common.device.InternalBigNumberTransfer;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.common.device.UltimateFluxConnectorHandler;

/**
 * A flux network: its plugs take energy in, its points give it out and its storages keep the rest.
 * The server's networks move energy once a tick; the client keeps copies of them in
 * {@link sonar.fluxnetworks.client.ClientCache}.
 */
public class FluxNetwork {

    /**
     * Stands for "no network"; valid networks have ids from 1.
     */
    public static final FluxNetwork INVALID = new FluxNetwork();

    /**
     * These select the extra section in the tag methods; NBT_BASIC, like any other value, writes
     * and reads only the common fields.
     */
    public static final byte NBT_SAVE = 1;
    public static final byte NBT_BASIC = 21;
    public static final byte NBT_STATISTICS = 24;

    /**
     * Stays 0 for the no-argument constructor, so such networks are invalid until a tag sets an
     * id.
     */
    private int mID;
    private String mName = "";
    private int mColor;
    @Nullable
    private UUID mOwnerUUID;
    /**
     * Networks that are not given a level, including INVALID, default to PRIVATE.
     */
    private SecurityLevel mSecurity = SecurityLevel.PRIVATE;
    private final NetworkStatistics mStatistics = new NetworkStatistics();

    /**
     * A device is in one list only, picked by getList; points and storages are re-sorted by
     * priority every tick.
     */
    private final List<TileFluxDevice> mPlugs = new ArrayList<>();
    private final List<TileFluxDevice> mPoints = new ArrayList<>();
    private final List<TileFluxDevice> mStorages = new ArrayList<>();
    // energy taken in and not yet handed on
    private final BigNumber mBuffer = new BigNumber(0L);

    public FluxNetwork() {
    }

    public FluxNetwork(int id, @Nonnull String name, int color, @Nonnull UUID owner, @Nonnull SecurityLevel security) {
        mID = id;
        mName = name;
        mColor = color;
        mOwnerUUID = owner;
        mSecurity = security;
    }

    public boolean isValid() {
        // An id of 0 or below means no network; INVALID keeps 0.
        return mID > 0;
    }

    public int getNetworkID() {
        return mID;
    }

    @Nonnull
    public String getNetworkName() {
        return mName;
    }

    public int getNetworkColor() {
        return mColor;
    }

    @Nonnull
    public NetworkStatistics getStatistics() {
        return mStatistics;
    }

    /**
     * The owner may use a network, and anyone may use a public one.
     */
    public boolean canPlayerAccess(@Nonnull Player player) {
        // With no owner, equals(null) is false, so only a public network can be used.
        return mSecurity == SecurityLevel.PUBLIC || player.getUUID().equals(mOwnerUUID);
    }

    public void addDevice(@Nonnull TileFluxDevice device) {
        List<TileFluxDevice> list = getList(device);
        // Adding a device that is already listed does nothing.
        if (!list.contains(device)) {
            list.add(device);
        }
    }

    public void removeDevice(@Nonnull TileFluxDevice device) {
        getList(device).remove(device);
    }

    @Nonnull
    private List<TileFluxDevice> getList(@Nonnull TileFluxDevice device) {
        // Plug is checked before point, so a device that is both goes into plugs; anything that is
        // neither counts as a storage.
        return device instanceof IFluxPlug ? mPlugs : device instanceof IFluxPoint ? mPoints : mStorages;
    }

    /**
     * How much plugs may still take in this tick: unbounded with a storage, else the room
     * left in the points.
     */
    public long getBufferLimiter() {
        // A storage can absorb any amount, so the limit is lifted.
        if (!mStorages.isEmpty()) {
            return Long.MAX_VALUE;
        }
        long limiter = 0;
        for (TileFluxDevice point : mPoints) {
            FluxConnectorHandler handler = point.getTransferHandler();
            // Sums the points' free room without overflow: limits of 1000 and 500 with buffers of
            // 200 and 600 give 800 + 0 = 800.
            limiter += Math.min(Long.MAX_VALUE - limiter, Math.max(handler.getLimit() - handler.getBuffer(), 0));
        }
        // Takes off what quoteChunk reports from the network buffer against that room, so energy
        // already held counts against it.
        limiter -= mBuffer.quoteChunk(limiter);
        for (TileFluxDevice plug : mPlugs) {
            // min keeps the result at 0 or above: a plug holding 300 against 100 left brings it to
            // 0.
            limiter -= Math.min(limiter, plug.getTransferHandler().getBuffer());
        }
        return limiter;
    }

    /**
     * Takes energy straight into the network, up to {@link #getBufferLimiter()}.
     *
     * @return the amount accepted
     */
    @Nonnull
    public BigNumber addEnergyContainer(@Nonnull BigNumber energy, boolean simulate) {
        long limiter = getBufferLimiter();
        // When the limit is lifted the whole amount is accepted; otherwise quote caps it at the
        // limiter.
        BigNumber accepted = limiter == Long.MAX_VALUE ? energy.deepCopy() : energy.quote(BigNumber.valueOf(limiter));
        // A simulated call, or one with nothing accepted, leaves the buffer and statistics
        // unchanged.
        if (!simulate && !accepted.isEmpty()) {
            mBuffer.addEnergy(accepted);
            mStatistics.recordExternalInput(accepted);
        }
        return accepted;
    }

    /**
     * One transfer cycle: what the plugs took in goes to the points by priority, up to their
     * limits, the rest into the storages; storages fill what room the points still have.
     */
    public void onEndServerTick() {
        for (TileFluxDevice plug : mPlugs) {
            // Only Ultimate handlers are drained here, and each drained amount is counted as
            // input.
            if (plug.getTransferHandler() instanceof UltimateFluxConnectorHandler handler) {
                mBuffer.addEnergy(handler.removeFromBufferContainer(handler.getBufferContainer()));
                mStatistics.recordExternalInput(BigNumber.valueOf(handler.getTransferredLong()));
            }
        }
        mPoints.sort(BY_PRIORITY);
        mStorages.sort(BY_PRIORITY);
        for (TileFluxDevice point : mPoints) {
            FluxConnectorHandler handler = point.getTransferHandler();
            // The room is clamped at 0 when a point already holds more than its limit.
            long room = Math.max(handler.getLimit() - handler.getBuffer(), 0);
            // The buffer is used first, then storages in priority order until the room is gone:
            // with room 1000 and 600 in the buffer, storages are asked for 400.
            room -= fill(handler, mBuffer.extractChunk(room));
            for (int i = 0; i < mStorages.size() && room > 0; i++) {
                room -= fill(handler, mStorages.get(i).getTransferHandler().removeFromBuffer(room));
            }
            if (handler instanceof UltimateFluxConnectorHandler ultimate) {
                mStatistics.recordExternalOutput(BigNumber.valueOf(ultimate.getTransferredLong()));
            }
        }
        for (TileFluxDevice storage : mStorages) {
            FluxConnectorHandler handler = storage.getTransferHandler();
            // Big-number storages take the whole remaining buffer; any other storage takes at most
            // its limit.
            if (handler instanceof InternalBigNumberTransfer transfer) {
                transfer.addToBufferContainer(mBuffer.extract(mBuffer));
            } else {
                handler.addToBuffer(mBuffer.extractChunk(handler.getLimit()));
            }
        }
        // Cycles end only after all transfers, in the order plugs, points, storages.
        for (List<TileFluxDevice> list : List.of(mPlugs, mPoints, mStorages)) {
            list.forEach(TileFluxDevice::onCycleEnd);
        }
        // Called last, so the statistics include everything recorded this tick.
        mStatistics.onEndServerTick();
    }

    /**
     * Negating the priority puts the highest first: priorities 5, 0 and -2 sort as 5, 0, -2, and
     * equal priorities keep their order because List.sort is stable.
     */
    private static final Comparator<TileFluxDevice> BY_PRIORITY =
            Comparator.comparingInt(device -> -device.getTransferHandler().getPriority());

    /**
     * Returns the amount given so the caller can subtract it from the room.
     */
    private static long fill(@Nonnull FluxConnectorHandler handler, long energy) {
        handler.addToBuffer(energy);
        return energy;
    }

    public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
        tag.putInt("id", mID);
        tag.putString("name", mName);
        tag.putInt("color", mColor);
        if (mOwnerUUID != null) {
            tag.putUUID("owner", mOwnerUUID);
        }
        tag.putString("security", mSecurity.name());
        // Only a save tag carries the buffer and only a statistics tag carries the statistics.
        if (type == NBT_SAVE) {
            tag.put("buffer", mBuffer.toTag());
        } else if (type == NBT_STATISTICS) {
            mStatistics.writeNBT(tag);
        }
    }

    public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
        mID = tag.getInt("id");
        mName = tag.getString("name");
        mColor = tag.getInt("color");
        // An absent owner reads back as null.
        mOwnerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // The tag must hold a SecurityLevel name, or Enum.valueOf throws IllegalArgumentException.
        mSecurity = SecurityLevel.valueOf(tag.getString("security"));
        if (type == NBT_SAVE) {
            // The saved buffer is added to what this network already holds.
            mBuffer.addEnergy(BigNumber.fromTag(tag.getCompound("buffer")));
        } else if (type == NBT_STATISTICS) {
            mStatistics.readNBT(tag);
        }
    }
}
