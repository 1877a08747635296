/*
 * Base block entity for devices that belong to a flux network. It keeps the network id, owner,
 * custom name and a transfer handler's limit and priority, and saves them to block data and to the
 * item when the block is broken. The id comes back from a saved tag or the placing item. The
 * device joins the network only on its first server tick, through connect, which leaves the old
 * network before joining the new one. Removal leaves the network, and player access goes through
 * that network's rules.
 */
package sonar.fluxnetworks.common.device;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.device.IFluxProvider;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.register.RegistryMenuTypes;

/**
 * A device that joins a flux network: plugs, points and storages.
 */
public abstract class TileFluxDevice extends BlockEntity implements MenuProvider, IFluxProvider {

    /**
     * Runs only on the server and does work only on the first tick. The flag is cleared before
     * onFirstTick, so a failure there is not retried each tick.
     */
    private static final BlockEntityTicker<TileFluxDevice> SERVER_TICKER = (level, pos, state, device) -> {
        if (device.mFirstTick) {
            device.mFirstTick = false;
            device.onFirstTick();
        }
    };

    /**
     * Saved id of the wanted network. It can differ from mNetwork's id until the first tick, or
     * for good when no network has that id.
     */
    private int mNetworkID;
    /**
     * Runtime link only, never saved; it is INVALID until connect runs.
     */
    @Nonnull
    private FluxNetwork mNetwork = FluxNetwork.INVALID;
    @Nullable
    private UUID mOwnerUUID;
    @Nonnull
    private String mCustomName = "";
    private boolean mFirstTick = true;

    protected TileFluxDevice(@Nonnull BlockEntityType<?> type, @Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public static <T extends BlockEntity> BlockEntityTicker<T> getTicker(@Nonnull Level level) {
        // Clients get no ticker. The cast is unchecked and holds for block entities that are
        // TileFluxDevices.
        return level.isClientSide ? null : (BlockEntityTicker<T>) SERVER_TICKER;
    }

    @Nonnull
    public abstract FluxDeviceType getDeviceType();

    @Nonnull
    public abstract FluxConnectorHandler getTransferHandler();

    /**
     * @return the stack that shows this device in screens
     */
    @Nonnull
    public abstract ItemStack getDisplayStack();

    /**
     * @return the device's energy capability on that side, or null
     */
    @Nullable
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        return null;
    }

    public long getMaxTransferLimit() {
        return Long.MAX_VALUE;
    }

    /**
     * Joins the network this device was saved or placed with.
     */
    protected void onFirstTick() {
        // When the saved id no longer names a network, the device stays unlinked but keeps
        // mNetworkID, so the same id is saved again.
        FluxNetwork network = FluxNetworkData.getNetwork(mNetworkID);
        if (network.isValid()) {
            connect(network);
        }
    }

    /**
     * Leaves the current network and joins that one.
     */
    public void connect(@Nonnull FluxNetwork network) {
        // Leaving first keeps the device listed in one network at a time. Reconnecting to the same
        // network removes the device and adds it again.
        mNetwork.removeDevice(this);
        mNetwork = network;
        mNetworkID = network.getNetworkID();
        network.addDevice(this);
        setChanged();
    }

    @Nonnull
    public FluxNetwork getNetwork() {
        return mNetwork;
    }

    @Override
    public int getNetworkID() {
        return mNetworkID;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return mOwnerUUID;
    }

    public void setOwnerUUID(@Nonnull UUID owner) {
        mOwnerUUID = owner;
        setChanged();
    }

    /**
     * Ends the network's transfer cycle for this device.
     */
    public void onCycleEnd() {
        getTransferHandler().onCycleEnd();
    }

    public void markEnergyChanged() {
        setChanged();
    }

    /**
     * Anyone may use a device without a network; else the network decides.
     */
    public boolean canPlayerAccess(@Nonnull Player player) {
        return !mNetwork.isValid() || mNetwork.canPlayerAccess(player);
    }

    public void onPlayerInteract(@Nonnull Player player) {
        if (canPlayerAccess(player)) {
            // The device position goes into the menu's opening data.
            player.openMenu(this, buffer -> buffer.writeBlockPos(worldPosition));
        }
    }

    @Override
    public void onPlayerOpened(@Nonnull Player player) {
    }

    @Override
    public void onPlayerClosed(@Nonnull Player player) {
    }

    @Nonnull
    @Override
    public Component getDisplayName() {
        // An empty custom name means no name, so the block's translated name is shown.
        return mCustomName.isEmpty() ? Component.translatable(getBlockState().getBlock().getDescriptionId())
                : Component.literal(mCustomName);
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, @Nonnull Inventory inventory, @Nonnull Player player) {
        return new FluxMenu(RegistryMenuTypes.FLUX_MENU.get(), containerId, inventory, this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal also drops the device from its network, after the block entity is marked
        // removed.
        mNetwork.removeDevice(this);
    }

    @Override
    protected void applyImplicitComponents(@Nonnull BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        FluxDeviceConfigComponent config = input.get(FluxDataComponents.FLUX_CONFIG);
        if (config != null) {
            mNetworkID = config.networkId();
            mCustomName = config.customName().orElse("");
            // A saved limit above the device's maximum is cut down: a limit of 5000 with a maximum
            // of 1000 sets 1000. The base maximum of Long.MAX_VALUE cuts nothing.
            config.limit().ifPresent(limit -> getTransferHandler().setLimit(Math.min(limit, getMaxTransferLimit())));
            config.priority().ifPresent(getTransferHandler()::setPriority);
        }
    }

    @Override
    protected void collectImplicitComponents(@Nonnull DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Limit and priority are always written, the name only when set, and the owner never. A
        // placed item therefore brings back the settings but not the ownership.
        components.set(FluxDataComponents.FLUX_CONFIG, new FluxDeviceConfigComponent(mNetworkID,
                mCustomName.isEmpty() ? Optional.empty() : Optional.of(mCustomName),
                Optional.of(getTransferHandler().getLimit()), Optional.of(getTransferHandler().getPriority())));
    }

    @Override
    protected void saveAdditional(@Nonnull CompoundTag tag, @Nonnull HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("networkID", mNetworkID);
        if (mOwnerUUID != null) {
            tag.putUUID("owner", mOwnerUUID);
        }
        tag.putString("customName", mCustomName);
        // The handler writes its limit and priority keys into this same tag, so they must not
        // clash with networkID, owner or customName.
        getTransferHandler().writeCustomTag(tag);
    }

    @Override
    protected void loadAdditional(@Nonnull CompoundTag tag, @Nonnull HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mNetworkID = tag.getInt("networkID");
        // A tag with no owner leaves the owner null.
        mOwnerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        mCustomName = tag.getString("customName");
        // A tag without a limit key sets the limit to 0, because the handler reads it with
        // getLong.
        getTransferHandler().readCustomTag(tag);
    }
}
