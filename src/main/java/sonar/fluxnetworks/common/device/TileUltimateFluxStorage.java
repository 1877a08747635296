/*
 * Ultimate-tier flux storage block entity whose energy lives in a big-number container inside the
 * handler built at construction, exposed to neighbours through per-side adapters. The long/int
 * adapter can only extract, in chunks quoted by the container. The big-number adapter both accepts
 * and extracts arbitrary amounts. Each real change records network statistics when the network is
 * valid and marks the tile changed on the server only. The container's state also round-trips
 * through the SYMBOL_ENERGY item component: it is written when the block is collected into an item
 * and restored when the item is placed.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public class TileUltimateFluxStorage extends TileFluxStorage {

    public TileUltimateFluxStorage(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get(), pos, state, new FluxStorageHandler.Ultimate());
    }

    @Override
    public long getMaxTransferLimit() {
        // No transfer ceiling within the long range.
        return Long.MAX_VALUE;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        ItemStack stack = FluxGuiStack.ULTIMATE_STORAGE.copy();
        // The client side clears the colour component, while the server fills it from the
        // network's colour.
        if (level.isClientSide) {
            stack.set(FluxDataComponents.FLUX_COLOR, Optional.empty());
        } else {
            stack.set(FluxDataComponents.FLUX_COLOR, Optional.of(getNetwork().getNetworkColor()));
        }
        // The custom name is the item's translated description in the current language;
        // getOrDefault falls back to the key itself when no translation exists.
        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal(Language.getInstance().getOrDefault(stack.getItem().getDescriptionId())));
        // The stored-energy component gets the long buffer, while the symbol component snapshots
        // the full big-number container.
        stack.set(FluxDataComponents.STORED_ENERGY, getTransferHandler().getBuffer());
        stack.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
        return stack;
    }

    public FluxStorageHandler.Ultimate getUltimateHandler() {
        // The cast relies on the handler given to the superclass constructor being a
        // FluxStorageHandler.Ultimate.
        return (FluxStorageHandler.Ultimate) getTransferHandler();
    }

    public BigInteger getStoredEnergyBigInteger() {
        return getUltimateHandler().getStoredEnergyBigInteger();
    }

    public int getEnergyStateLevel() {
        return getUltimateHandler().getStateLevel();
    }

    public long getEnergyOverflowCount() {
        return getUltimateHandler().getOverflowCount();
    }

    public BigNumber getContainer() {
        return getUltimateHandler().getUltimateHandler().getContainer();
    }

    public ContainerState getContainerState() {
        return getUltimateHandler().getUltimateHandler().getContainerState();
    }

    public boolean isInfinite() {
        return this.getUltimateHandler().isInfinite();
    }

    public boolean isUncountable() {
        return this.getUltimateHandler().isUncountable();
    }

    /**
     * Per-side adapter caches, keyed as in getEnergyCapability and emptied in
     * invalidateCapabilities.
     */
    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();
    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();

    @Override
    public void invalidateCapabilities() {
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    @Nullable
    @Override
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (!isRemoved()) {
            // A null side maps onto DOWN and shares that side's adapter.
            Direction capabilitySide = side != null ? side : Direction.DOWN;
            if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
                return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide, BigNumberEnergyStorage::new);
            }
            // One plain adapter answers both the mod capability and the platform energy
            // capability. Any other capability type still creates the entry first and then gets
            // null.
            var storage = mEnergyStorage.computeIfAbsent(capabilitySide, EnergyStorage::new);
            if (cap == FluxCapabilities.BLOCK || cap == Capabilities.EnergyStorage.BLOCK) {
                return (T) storage;
            }
        }
        return null;
    }

    @Override
    protected void applyImplicitComponents(@Nonnull BlockEntity.DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        // Only an item carrying the symbol component overwrites the container. Without it, the
        // container keeps the state the handler started with.
        SymbolEnergyComponent symbol = componentInput.get(FluxDataComponents.SYMBOL_ENERGY);
        if (symbol != null) {
            getUltimateHandler().getUltimateHandler().getContainer().fromContainerState(symbol.containerState());
        }
    }

    @Override
    protected void collectImplicitComponents(@Nonnull DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Saves the container snapshot so applyImplicitComponents can restore it when the item is
        // placed again.
        components.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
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

        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return 0;
        }

        public int extractEnergy(int maxExtract, boolean simulate) {
            // Clamps to int range; for example, a long of 3,000,000,000 becomes 2,147,483,647.
            return (int) Math.min(extractEnergyL(maxExtract, simulate), Integer.MAX_VALUE);
        }

        public long extractEnergyL(long maxExtract, boolean simulate) {
            if (!getNetwork().isValid()) {
                return 0;
            }
            // Takes the smaller of the request and the quoted chunk, so asking for 1000 when 400
            // is quoted gives 400. A zero or negative request yields at most that value, so the
            // next check returns 0.
            long toExtract = Math.min(
                    maxExtract,
                    getUltimateHandler().getUltimateHandler().quoteChunk(maxExtract)
            );
            if (toExtract <= 0) {
                return 0;
            }
            // A simulation stops here and returns the amount without touching the container or
            // statistics.
            if (!simulate) {
                getUltimateHandler().getUltimateHandler().extractChunk(toExtract);
                // Statistics receive the amount as a BigNumber, the same unit the big-number
                // adapter records.
                getNetwork().getStatistics().recordExternalOutput(BigNumber.valueOf(toExtract));
                markUltimateEnergyChanged();
            }
            return toExtract;
        }

        public int getEnergyStored() {
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        public int getMaxEnergyStored() {
            // Capacity is always the type's maximum, whatever is stored.
            return Integer.MAX_VALUE;
        }

        public long getEnergyStoredL() {
            // The stored amount is the handler's long buffer, not the big-number container.
            return getUltimateHandler().getBuffer();
        }

        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        public boolean canExtract() {
            return getNetwork().isValid();
        }

        public boolean canReceive() {
            return false;
        }
    }

    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {
        private final Direction mSide;

        private BigNumberEnergyStorage(Direction side) {
            mSide = side;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // A null, zero or negative offer is refused with an empty result.
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0);
            }
            // Every positive offer is accepted whole. The returned value and the one added come
            // from separate deepCopy calls, so neither is the caller's object nor each other.
            BigNumber accepted = maximum.deepCopy();
            if (!simulate) {
                getUltimateHandler().getUltimateHandler().addEnergy(accepted.deepCopy());
                // Energy is stored even without a valid network; only the statistics entry needs
                // one.
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalInput(accepted);
                }
                markUltimateEnergyChanged();
            }
            return accepted;
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0);
            }
            if (simulate) {
                // A simulation only quotes the container and changes nothing.
                return getUltimateHandler().getUltimateHandler().quoteContainer(maximum);
            }
            // The handler receives a deep copy of the request. An empty result skips both
            // statistics and the change mark.
            BigNumber extracted = getUltimateHandler().getUltimateHandler().extractContainer(maximum.deepCopy());
            if (!extracted.isEmpty()) {
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalOutput(extracted);
                }
                markUltimateEnergyChanged();
            }
            return extracted;
        }

        @Override
        public BigNumber getEnergyStored() {
            // Callers get the deepCopy result rather than the container object itself.
            return getContainer().deepCopy();
        }

        @Override
        public boolean canExtract() {
            // Both directions stay open even without a valid network, unlike the plain adapter's
            // canExtract.
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * Marks the tile changed only on a loaded server-side level; calls on the client or with no
     * level do nothing.
     */
    private void markUltimateEnergyChanged() {
        if (level != null && !level.isClientSide) {
            markEnergyChanged();
        }
    }
}
