/*
 * Block for the Test Engine. Unlike the flux device block, it makes a TileTestEngine directly, and
 * it sets no owner on placement. Its ticker comes from TileTestEngine by level. An empty-handed
 * use on the server opens the engine's menu, and both sides return SUCCESS even when no engine is
 * found.
 */
package sonar.fluxnetworks.common.block;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import sonar.fluxnetworks.common.device.TileTestEngine;

public class TestEngineBlock extends Block implements EntityBlock {

    public TestEngineBlock(@Nonnull Properties props) {
        super(props);
    }

    @Nonnull
    @Override
    public BlockEntity newBlockEntity(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        // There is no type supplier here; the block entity is constructed directly.
        return new TileTestEngine(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(@Nonnull Level level, @Nonnull BlockState state,
                                                                  @Nonnull BlockEntityType<T> type) {
        return TileTestEngine.getTicker(level);
    }

    @Nonnull
    @Override
    protected InteractionResult useWithoutItem(@Nonnull BlockState state, @Nonnull Level level, @Nonnull BlockPos pos,
                                               @Nonnull Player player, @Nonnull BlockHitResult hit) {
        // The menu is opened only on the server, which then has the client show it.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TileTestEngine engine) {
            engine.openMenu(player);
        }
        return InteractionResult.SUCCESS;
    }
}
