package sonar.fluxnetworks.common.block;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.world.level.block.entity.BlockEntityType;

import sonar.fluxnetworks.common.device.TileFluxStorage;

/**
 * The block of a flux storage.
 */
public class FluxStorageBlock extends FluxDeviceBlock {

    public FluxStorageBlock(@Nonnull Properties props,
                            @Nonnull Supplier<? extends BlockEntityType<? extends TileFluxStorage>> type) {
        super(props, type);
    }

    /**
     * @return the most energy the storage's item shows as stored; the Ultimate storage holds
     * any amount, and its item's stored energy saturates at long
     */
    public long getEnergyCapacity() {
        return Long.MAX_VALUE;
    }
}
