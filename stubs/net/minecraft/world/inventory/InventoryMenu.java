// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: the menu a player has open
// when no other is (container id 0).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu() {
        super(null, 0);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Always empty; the game moves the item and returns the original stack.
        return ItemStack.EMPTY;
    }
}
