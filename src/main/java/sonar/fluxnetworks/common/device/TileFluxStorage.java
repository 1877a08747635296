/*
 * Storage device whose transfer handler comes from its subclass. Its dropped item records the
 * stored energy alongside the settings that TileFluxDevice saves.
 */
package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.device.FluxDeviceType;

/**
 * A device that keeps its network's spare energy.
 */
public abstract class TileFluxStorage extends TileFluxDevice {

    /**
     * Fixed at construction and returned by getTransferHandler, so the limit and priority that the
     * base class saves and loads go to this handler.
     */
    @Nonnull
    private final FluxStorageHandler mHandler;

    protected TileFluxStorage(@Nonnull BlockEntityType<?> type, @Nonnull BlockPos pos, @Nonnull BlockState state,
                              @Nonnull FluxStorageHandler handler) {
        super(type, pos, state);
        mHandler = handler;
    }

    @Nonnull
    @Override
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.STORAGE;
    }

    @Nonnull
    @Override
    public FluxStorageHandler getTransferHandler() {
        return mHandler;
    }

    @Override
    protected void collectImplicitComponents(@Nonnull DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // The buffer is saturated to long, so a larger amount is stored as Long.MAX_VALUE.
        components.set(FluxDataComponents.STORED_ENERGY, mHandler.getBuffer());
    }
}
