// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's player of the same
// profile as its server player. It sees the server's level: the stand-in has no separate client world.
package net.minecraft.client.player;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public class LocalPlayer extends Player {

    private final ServerPlayer serverPlayer;
    @Nullable
    private Component lastMessage;

    public LocalPlayer(ServerPlayer serverPlayer, String name) {
        super(serverPlayer.level(), name);
        this.serverPlayer = serverPlayer;
    }

    /**
     * @return the server's player of this client, which its packets reach
     */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /**
     * Makes the client's menu from the server's extra data and shows its screen.
     */
    public <T extends AbstractContainerMenu> void openScreen(MenuType<T> type, int containerId, Component title,
                                                             RegistryFriendlyByteBuf extraData) {
        T menu = type.create(containerId, getInventory(), extraData);
        containerMenu = menu;
        Minecraft.getInstance().setScreen(MenuScreens.create(type, menu, getInventory(), title));
    }

    @Override
    public void closeContainer() {
        clientSideCloseContainer();
        serverPlayer.doCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        lastMessage = message;
    }

    /**
     * @return the last message shown to this player
     */
    @Nullable
    public Component getLastMessage() {
        return lastMessage;
    }
}
