package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A device that connects a network to the blocks beside it: plugs, points and interfaces.
 */
public abstract class TileFluxConnector extends TileFluxDevice {

    protected TileFluxConnector(@Nonnull BlockEntityType<?> type, @Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(type, pos, state);
    }
}
