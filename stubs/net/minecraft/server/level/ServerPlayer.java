// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer. Besides the game's members it does what
// the game does for a player's clicks: placing a block from a stack, using a block and breaking one.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayer extends Player {

    public final MinecraftServer server;
    // the player on this machine's client, or null for a player on another client
    @Nullable
    private LocalPlayer client;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    @Nullable
    public LocalPlayer getClient() {
        return client;
    }

    public void setClient(@Nullable LocalPlayer client) {
        this.client = client;
    }

    /**
     * Makes the server's menu, writes the extra data and has the client make its menu from it and
     * show the screen registered for the menu type.
     */
    @Override
    public OptionalInt openMenu(MenuProvider menuProvider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = menuProvider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        if (client != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            extraDataWriter.accept(buffer);
            client.openScreen(menu.getType(), containerCounter, menuProvider.getDisplayName(), buffer);
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (client != null) {
            client.clientSideCloseContainer();
        }
        doCloseContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (client != null) {
            client.displayClientMessage(message, actionBar);
        }
    }

    /**
     * Places the block of a block item stack: the block entity takes the stack's components,
     * then the block is told who placed it.
     */
    public void placeBlock(ItemStack stack, BlockPos pos) {
        Block block = ((BlockItem) stack.getItem()).getBlock();
        BlockState state = block.defaultBlockState();
        level().setBlock(pos, state, Block.UPDATE_ALL);
        BlockEntity blockEntity = level().getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.applyComponentsFromItemStack(stack);
        }
        block.setPlacedBy(level(), pos, state, this, stack);
    }

    /**
     * Uses a block with the main hand; sneaking with an item in hand skips the block, as in the game.
     */
    public void useBlock(BlockPos pos) {
        if (!isShiftKeyDown() || getMainHandItem().isEmpty()) {
            level().getBlockState(pos).useWithoutItem(level(), this, new BlockHitResult(pos));
        }
    }

    /**
     * Breaks a block and returns its drop, which keeps the block entity's components as the game's
     * loot tables copy them.
     */
    public ItemStack breakBlock(BlockPos pos) {
        BlockEntity blockEntity = level().getBlockEntity(pos);
        ItemStack drop = new ItemStack(level().getBlockState(pos).getBlock());
        if (blockEntity != null) {
            drop.applyComponents(blockEntity.collectComponents());
        }
        level().removeBlock(pos, false);
        return drop;
    }
}
