/*
 * Block for the flux devices. Its block entity is made from the supplied type, so one class serves
 * several devices. On the server, setPlacedBy makes the placing player the owner, and an
 * empty-handed use is passed on to the device's onPlayerInteract. Use returns SUCCESS on both
 * sides, even when no device is found.
 */
package sonar.fluxnetworks.common.block;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import sonar.fluxnetworks.common.device.TileFluxDevice;

/**
 * The block of a flux device; the placing player owns the device.
 */
public class FluxDeviceBlock extends Block implements EntityBlock {

    /**
     * The supplier is read only when a block entity is made, so the type need not exist yet when
     * the block is constructed.
     */
    @Nonnull
    private final Supplier<? extends BlockEntityType<? extends TileFluxDevice>> mType;

    public FluxDeviceBlock(@Nonnull Properties props,
                           @Nonnull Supplier<? extends BlockEntityType<? extends TileFluxDevice>> type) {
        super(props);
        mType = type;
    }

    @Nonnull
    @Override
    public BlockEntity newBlockEntity(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return mType.get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(@Nonnull Level level, @Nonnull BlockState state,
                                                                  @Nonnull BlockEntityType<T> type) {
        // The type argument is not checked, so every device type gets the same ticker, chosen by
        // the level alone.
        return TileFluxDevice.getTicker(level);
    }

    @Override
    public void setPlacedBy(@Nonnull Level level, @Nonnull BlockPos pos, @Nonnull BlockState state,
                            @Nullable LivingEntity placer, @Nonnull ItemStack stack) {
        // Only a player placing the block on the server sets an owner; any other placer, or a
        // missing block entity, leaves the owner unset.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof TileFluxDevice device) {
            device.setOwnerUUID(player.getUUID());
        }
    }

    @Nonnull
    @Override
    protected InteractionResult useWithoutItem(@Nonnull BlockState state, @Nonnull Level level, @Nonnull BlockPos pos,
                                               @Nonnull Player player, @Nonnull BlockHitResult hit) {
        // Interaction runs only on the server, where the block entity is the authoritative one.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TileFluxDevice device) {
            device.onPlayerInteract(player);
        }
        return InteractionResult.SUCCESS;
    }
}
