/*
 * Base of the flux device screens. Each frame, renderBg fills a translucent panel and frames it in
 * the network's colour, the widgets are drawn next, and drawForegroundLayer then writes the
 * network name at the bottom left and the device name right-aligned at the bottom right. The
 * network is looked up in ClientCache on every call by the provider's id, so the screen follows
 * the server's updates. Subclasses name their tab; every tab except selection gets a button above
 * the panel's top-right corner that opens the selection tab on the same menu.
 */
package sonar.fluxnetworks.client.gui.basic;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.client.ClientCache;
import sonar.fluxnetworks.client.gui.EnumNavigationTab;
import sonar.fluxnetworks.client.gui.tab.GuiTabDetailedSelection;
import sonar.fluxnetworks.client.mui.MUIIntegration;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.device.TileFluxDevice;

/**
 * A tab of a flux device's screen: a panel framed in the network's colour, the network's and the
 * device's names at its foot, and a button to the network selection tab.
 */
public abstract class GuiTabCore extends AbstractContainerScreen<FluxMenu> {

    @Nonnull
    protected final Player mPlayer;

    public GuiTabCore(@Nonnull FluxMenu menu, @Nonnull Player player) {
        // The title is the device's display stack name, or empty when the menu is not opened on a
        // flux device.
        super(menu, player.getInventory(), menu.mProvider instanceof TileFluxDevice device
                ? device.getDisplayStack().getHoverName() : Component.empty());
        mPlayer = player;
    }

    public abstract EnumNavigationTab getNavigationTab();

    @Override
    protected void init() {
        super.init();
        // The selection tab itself gets no button, so it never links to itself.
        if (getNavigationTab() != EnumNavigationTab.TAB_SELECTION) {
            // The 60-wide button starts at leftPos + imageWidth - 60, so its right edge lines up
            // with the panel's right edge, 20 pixels above the top.
            addRenderableWidget(Button.builder(Component.translatable(EnumNavigationTab.TAB_SELECTION.mTranslationKey),
                            b -> minecraft.setScreen(new GuiTabDetailedSelection(menu, mPlayer)))
                    .bounds(leftPos + imageWidth - 60, topPos - 20, 60, 18).build());
        }
    }

    @Override
    public void render(@Nonnull GuiGraphics gr, int mouseX, int mouseY, float partialTicks) {
        super.render(gr, mouseX, mouseY, partialTicks);
        // Runs after super.render, so the names are drawn over the background and widgets.
        drawForegroundLayer(gr, mouseX, mouseY, partialTicks);
    }

    /**
     * Draws on top of the widgets each frame.
     */
    protected void drawForegroundLayer(GuiGraphics gr, int mouseX, int mouseY, float partialTicks) {
        FluxNetwork network = getNetwork();
        // An uncached network comes back as INVALID, which shows the translated "none" text
        // instead of a name.
        String name = network.isValid() ? network.getNetworkName()
                : Component.translatable("gui.fluxnetworks.network.none").getString();
        // OR-ing in 0xFF000000 makes the network colour opaque, e.g. 0x295E8A becomes 0xFF295E8A.
        gr.drawString(font, name, leftPos + 8, topPos + imageHeight - 10, 0xFF000000 | network.getNetworkColor(), false);
        String device = title.getString();
        // Right-aligned with an 8-pixel margin: with imageWidth 176 and text 40 wide, x is leftPos
        // + 128.
        gr.drawString(font, device, leftPos + imageWidth - 8 - font.width(device), topPos + imageHeight - 10, 0xAEB8BF, false);
    }

    @Override
    protected void renderBg(@Nonnull GuiGraphics gr, float partialTicks, int mouseX, int mouseY) {
        // The alpha 0xEE leaves the panel slightly translucent.
        gr.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE11161A);
        MUIIntegration.drawOuterFrame(gr, leftPos, topPos, imageWidth, imageHeight, getNetwork().getNetworkColor());
    }

    /**
     * Left empty so the container screen's default title and inventory labels are not drawn.
     */
    @Override
    protected void renderLabels(@Nonnull GuiGraphics gr, int mouseX, int mouseY) {
    }

    /**
     * @return the client's copy of the network the menu's provider is on
     */
    @Nonnull
    public FluxNetwork getNetwork() {
        // Looked up again on every call, never stored.
        return ClientCache.getNetwork(menu.mProvider.getNetworkID());
    }

    /**
     * @return the menu's container id, which the server checks messages against
     */
    public int getToken() {
        return menu.containerId;
    }
}
