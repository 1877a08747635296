/*
 * A storage-type flux device block entity whose energy sits in a handler built from an
 * energy-state index. The same index picks the block entity type and display item from registry
 * arrays. Requests for the Flux block energy capability get an inner adapter that forwards
 * receive, extract and stored-amount calls to that handler. On the first tick the handler is given
 * the owner UUID before the parent's first-tick logic runs.
 */
package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryItems;

public final class TilePersonalNetworkInterface extends TileFluxConnector
{
    /**
     * Index into the registry arrays of block entity types and items, so it must be within their
     * bounds or construction fails.
     */
    private final int mEnergyState;
    private final PersonalNetworkInterfaceHandler mHandler;
    private final EnergyStorage mStorage = new EnergyStorage();

    public TilePersonalNetworkInterface(int energyState, BlockPos pos, BlockState state) {
        super(RegistryBlockEntityTypes.PERSONAL_NETWORK_INTERFACES[energyState].get(), pos, state);
        mEnergyState = energyState;
        mHandler = new PersonalNetworkInterfaceHandler(energyState);
    }

    @Override
    protected void onFirstTick()
    {
        // The owner is set before super.onFirstTick, so whatever the parent does on its first tick
        // already sees a handler tied to its owner.
        mHandler.setOwner(getOwnerUUID());
        super.onFirstTick();
    }

    @Override
    @Nonnull
    public FluxDeviceType getDeviceType()
    {
        return FluxDeviceType.STORAGE;
    }

    @Override
    @Nonnull
    public PersonalNetworkInterfaceHandler getTransferHandler()
    {
        return mHandler;
    }

    @Override
    @Nonnull
    public ItemStack getDisplayStack()
    {
        return new ItemStack(RegistryItems.PERSONAL_NETWORK_INTERFACES[mEnergyState].get());
    }

    public boolean canPlayerAccess(@Nonnull Player player)
    {
        // Only the owner passes, since a UUID never equals a null owner.
        return player.getUUID().equals(getOwnerUUID());
    }

    @Override
    public void onPlayerInteract(@Nonnull Player player)
    {
        // sneaking with an empty main hand shows the buffered energy instead of opening the device
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            player.displayClientMessage(Component.literal(mHandler.getBuffer() + " FE"), true);
        } else {
            super.onPlayerInteract(player);
        }
    }

    @Override
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (cap == FluxCapabilities.BLOCK) {
            // This capability is served on every side, including a null side, while every other
            // capability gets null.
            return (T) mStorage;
        }
        return null;
    }

    /**
     * Holds no energy of its own, so every figure comes from mHandler.
     */
    private final class EnergyStorage implements IFNEnergyStorage {

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return mHandler.receive(maxReceive, simulate);
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return mHandler.extract(maxExtract, simulate);
        }

        @Override
        public long getEnergyStoredL() {
            return mHandler.getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            // Reports no capacity limit, so any limit shows only in what receive returns.
            return Long.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
