/*
 * A menu with no slots that tells its provider when it opens and closes. The constructor calls
 * onPlayerOpened and removed calls onPlayerClosed, so each menu reports one open and then one
 * close.
 */
package sonar.fluxnetworks.common.connection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.device.IFluxProvider;

/**
 * The menu of a flux device; it has no slots and tells its provider who opens and closes it.
 */
public class FluxMenu extends AbstractContainerMenu {

    @Nonnull
    public final IFluxProvider mProvider;

    public FluxMenu(@Nullable MenuType<?> type, int containerId, @Nonnull Inventory inventory,
                    @Nonnull IFluxProvider provider) {
        super(type, containerId);
        mProvider = provider;
        provider.onPlayerOpened(inventory.player);
    }

    @Override
    public boolean stillValid(@Nonnull Player player) {
        // Providers that are not block entities are always valid; a block entity stays valid while
        // it is not removed and the player is within 8 blocks of its centre. Example: block
        // (0,64,0), player at (0.5,64,2.5): 0 + 0.25 + 4 = 4.25 ≤ 64.
        return !(mProvider instanceof BlockEntity device) || !device.isRemoved() && player.distanceToSqr(
                device.getBlockPos().getX() + 0.5D, device.getBlockPos().getY() + 0.5D, device.getBlockPos().getZ() + 0.5D) <= 64.0D;
    }

    @Nonnull
    @Override
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        // There are no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public void removed(@Nonnull Player player) {
        super.removed(player);
        // The provider is told only after the base menu has handled the close.
        mProvider.onPlayerClosed(player);
    }
}
