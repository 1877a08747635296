/*
 * Ultimate-tier flux point block entity that only hands energy out of its network. Neighbours
 * reach it through per-side adapters, one for the long/int energy capabilities and one for the
 * big-number capability; both refuse input and pull through the shared
 * UltimateFluxConnectorHandler. The tier index given at construction picks the registered block
 * entity type and is passed to the handler, which is tagged as a point. Adapters are built lazily
 * per side and cached until capabilities are invalidated. All of them share one flag that blocks
 * nested extraction while a pull is in progress.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.device.IFluxPoint;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public class TileUltimateFluxPoint extends TileFluxConnector implements IFluxPoint {
    /**
     * Holds the buffer, limit and big-number container; every query and extraction in this class
     * goes through it.
     */
    private final UltimateFluxConnectorHandler mHandler;
    /**
     * Tier index, also used to index ULTIMATE_FLUX_POINTS, so it must lie within that array's
     * bounds or construction fails.
     */
    private final int mEnergyState;
    /**
     * Cached adapters keyed by side, with a null side stored under DOWN; both maps are emptied in
     * invalidateCapabilities.
     */
    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();
    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();
    /**
     * Set for the length of any real or simulated extraction from either adapter on any side. A
     * call arriving while it is set gets zero, so a nested pull that re-enters this tile receives
     * nothing.
     */
    private boolean mExtractingEnergy;

    public TileUltimateFluxPoint(int energyState, @Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_POINTS[energyState].get(), pos, state);
        mEnergyState = energyState;
        mHandler = new UltimateFluxConnectorHandler(energyState);
        mHandler.setDeviceType(FluxDeviceType.POINT);
    }

    @Nonnull
    @Override
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.POINT;
    }

    @Nonnull
    @Override
    public UltimateFluxConnectorHandler getTransferHandler() {
        return mHandler;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        return FluxGuiStack.FLUX_POINT.copy();
    }

    public int getEnergyState() {
        return mEnergyState;
    }

    public BigInteger getStoredEnergyBigInteger() {
        return mHandler.getStoredEnergyBigInteger();
    }

    public int getStateLevel() {
        return mHandler.getStateLevel();
    }

    public boolean isInfinite() {
        return mHandler.isInfinite();
    }

    public boolean isUncountable() {
        return mHandler.isUncountable();
    }

    public boolean isUltimateConnector() {
        return true;
    }

    public String getLimitDisplayText() {
        // Fixed text, the same for every tier and stored amount.
        return "你一辈子也无法理解这个数字有多大";
    }

    @Override
    public void invalidateCapabilities() {
        // Drop the cached adapters so the next lookup for each side builds a new one.
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    @Nullable
    @Override
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (!isRemoved()) {
            // A null side is folded onto DOWN, so side-less and bottom lookups share one adapter.
            Direction capabilitySide = side != null ? side : Direction.DOWN;
            if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
                return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide, BigNumberEnergyStorage::new);
            }
            // One plain adapter serves both the platform energy capability and the mod's own. It
            // is created before the type checks, so a request for any other capability still
            // leaves an entry here and gets null.
            var storage = mEnergyStorage.computeIfAbsent(capabilitySide, EnergyStorage::new);
            if (cap == Capabilities.EnergyStorage.BLOCK) {
                return (T) storage;
            }
            if (cap == FluxCapabilities.BLOCK) {
                return (T) storage;
            }
        }
        return null;
    }

    @Override
    public boolean canPlayerAccess(@Nonnull Player player) {
        return true;
    }

    private class EnergyStorage implements IFNEnergyStorage, IEnergyStorage {
        @Nonnull
        private final Direction mSide;

        public EnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        /**
         * Input is refused in every form; this point only supplies energy.
         */
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return 0;
        }

        public int extractEnergy(int maxExtract, boolean simulate) {
            // Clamps the long result into int range; for example, 3,000,000,000 comes back as
            // 2,147,483,647.
            return (int) Math.min(extractEnergyL(maxExtract, simulate), Integer.MAX_VALUE);
        }

        public long extractEnergyL(long maxExtract, boolean simulate) {
            // Nothing moves when the network is invalid, the request is zero or negative, or
            // another extraction is already running.
            if (!getNetwork().isValid() || maxExtract <= 0 || mExtractingEnergy) {
                return 0;
            }
            mExtractingEnergy = true;
            try {
                // The side and the network's buffer limiter are passed along, and the handler
                // decides how much is actually taken.
                long extracted = mHandler.extract(maxExtract, mSide, simulate, getNetwork().getBufferLimiter());
                // Only a real, non-zero transfer marks the tile changed; a simulation leaves the
                // change mark untouched here.
                if (!simulate && extracted > 0) {
                    markEnergyChanged();
                }
                return extracted;
            } finally {
                mExtractingEnergy = false;
            }
        }

        public int getEnergyStored() {
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        public int getMaxEnergyStored() {
            return (int) Math.min(getMaxEnergyStoredL(), Integer.MAX_VALUE);
        }

        public long getEnergyStoredL() {
            return mHandler.getBuffer();
        }

        public long getMaxEnergyStoredL() {
            // Capacity never reports less than the stored amount: a buffer of 500 with a limit of
            // 200 gives 500, and a buffer of 100 with a limit of 200 gives 200.
            return Math.max(mHandler.getBuffer(), mHandler.getLimit());
        }

        public boolean canExtract() {
            return getNetwork().isValid();
        }

        public boolean canReceive() {
            return false;
        }
    }

    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {
        @Nonnull
        private final Direction mSide;

        private BigNumberEnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            return new BigNumber(0);
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            // Same guards as the long path, plus a null request.
            if (!getNetwork().isValid() || maximum == null || maximum.signum() <= 0 || mExtractingEnergy) {
                return new BigNumber(0);
            }
            mExtractingEnergy = true;
            try {
                if (simulate) {
                    // A simulation only quotes from the ultimate handler's container; nothing is
                    // removed or recorded.
                    return mHandler.getUltimateHandler().quoteContainer(maximum);
                }
                // Passes a deep copy of the request to the handler. A non-empty result is logged
                // as external output on the network and marks the tile changed.
                BigNumber extracted = mHandler.removeFromBufferContainer(maximum.deepCopy());
                if (!extracted.isEmpty()) {
                    getNetwork().getStatistics().recordExternalOutput(extracted);
                    markEnergyChanged();
                }
                return extracted;
            } finally {
                mExtractingEnergy = false;
            }
        }

        @Override
        public BigNumber getEnergyStored() {
            // Reports whatever getBufferContainer returns; unlike extraction, this needs no valid
            // network.
            return mHandler.getBufferContainer();
        }

        @Override
        public boolean canExtract() {
            return getNetwork().isValid();
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}
