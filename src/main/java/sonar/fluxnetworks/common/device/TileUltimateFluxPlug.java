/*
 * Flux plug whose transfer handler is an UltimateFluxConnectorHandler, exposing receive-only
 * energy capabilities that feed energy into its network. Per side it offers a long-based adapter
 * serving both the Forge and the Flux energy capability, and a big-number adapter. Both are cached
 * per side and dropped in invalidateCapabilities. They share mReceivingEnergy, so a receive that
 * arrives while another receive is in progress returns zero, and every receive returns zero unless
 * the network is valid. Neither adapter ever extracts.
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
import sonar.fluxnetworks.api.device.IFluxPlug;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public class TileUltimateFluxPlug extends TileFluxConnector implements IFluxPlug {

    private final UltimateFluxConnectorHandler mHandler;
    private final int mEnergyState;
    /**
     * Caches keyed by side so repeated capability queries return the same adapter object.
     */
    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();
    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();
    // Blocks re-entrant receives while a transfer into this plug is in progress
    private boolean mReceivingEnergy;

    public TileUltimateFluxPlug(int energyState, @Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_PLUGS[energyState].get(), pos, state);
        mEnergyState = energyState;
        mHandler = new UltimateFluxConnectorHandler(energyState);
        mHandler.setDeviceType(FluxDeviceType.PLUG);
    }

    @Override
    @Nonnull
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.PLUG;
    }

    @Override
    @Nonnull
    public UltimateFluxConnectorHandler getTransferHandler() {
        return mHandler;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        return FluxGuiStack.FLUX_PLUG.copy();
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
        return "你一辈子也无法理解这个数字有多大";
    }

    /**
     * The caches are cleared before the base invalidation so later queries build fresh adapters.
     */
    @Override
    public void invalidateCapabilities() {
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    /**
     * Returns null once removed. The big-number capability is checked first; for any other
     * capability a long adapter is still created and cached, but only the Forge and Flux energy
     * capabilities return it.
     */
    @Override
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (!isRemoved()) {
            // A null side is treated as DOWN, so side-less queries share the DOWN adapters.
            Direction capabilitySide = side != null ? side : Direction.DOWN;
            if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
                return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide, BigNumberEnergyStorage::new);
            }
            EnergyStorage storage = mEnergyStorage.computeIfAbsent(capabilitySide, EnergyStorage::new);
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
        return super.canPlayerAccess(player);
    }

    private class EnergyStorage implements IEnergyStorage, IFNEnergyStorage {

        @Nonnull
        private final Direction mSide;

        public EnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Goes through the long path, so the network check, re-entry guard and change marking
            // all apply.
            return (int) receiveEnergyL(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Clamped because the long buffer can exceed the int range of the Forge interface.
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(getMaxEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return getNetwork().isValid();
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            if (!getNetwork().isValid() || mReceivingEnergy) {
                return 0;
            }
            mReceivingEnergy = true;
            try {
                // The handler decides how much to take, given the network's buffer limiter and the
                // side the energy enters from.
                long accepted = mHandler.receive(maxReceive, mSide, simulate, getNetwork().getBufferLimiter());
                // Only a real, non-zero receive marks the plug changed; simulations leave it
                // alone.
                if (!simulate && accepted > 0) {
                    markEnergyChanged();
                }
                return accepted;
            } finally {
                mReceivingEnergy = false;
            }
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public long getEnergyStoredL() {
            return mHandler.getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            // Taking the maximum keeps the reported capacity from ever falling below the stored
            // amount.
            return Math.max(mHandler.getBuffer(), mHandler.getLimit());
        }
    }

    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {

        @Nonnull
        private final Direction mSide;

        private BigNumberEnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        /**
         * Accepts the whole offered amount with no limit; offering 10^30 returns 10^30. On a real
         * receive it adds the amount to the handler's buffer container and records it as external
         * input in the network statistics. A null, zero or negative amount returns zero.
         */
        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            if (!getNetwork().isValid() || maximum == null || maximum.signum() <= 0 || mReceivingEnergy) {
                return new BigNumber(0L);
            }
            mReceivingEnergy = true;
            try {
                BigNumber accepted = maximum.deepCopy();
                if (!simulate) {
                    // A separate copy goes into the buffer, so the returned value and the stored
                    // one are different objects.
                    mHandler.addToBufferContainer(accepted.deepCopy());
                    getNetwork().getStatistics().recordExternalInput(accepted);
                    markEnergyChanged();
                }
                return accepted;
            } finally {
                mReceivingEnergy = false;
            }
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            return new BigNumber(0L);
        }

        @Override
        public BigNumber getEnergyStored() {
            // Returns the handler's buffer container object without copying it here.
            return mHandler.getBufferContainer();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return getNetwork().isValid();
        }
    }
}
