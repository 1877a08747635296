/*
 * Builds a screen that lists the networks the player can access, as buttons in ascending network
 * id, with a form under them for a name and a private/public level. The list comes from
 * ClientCache, and it is re-queried on every container tick; any difference from the shown list
 * re-runs init. A pick either goes to the server with the screen's token or is kept on the Test
 * Engine menu. A creation request clears the form and does not change the list until the server's
 * update reaches the cache.
 */
package sonar.fluxnetworks.client.gui.tab;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.client.ClientCache;
import sonar.fluxnetworks.client.gui.EnumNavigationTab;
import sonar.fluxnetworks.client.gui.basic.GuiTabCore;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.register.ClientMessages;

/**
 * Lists the networks the player may use. Picking one connects the device, or, for the Test Engine,
 * chooses it for the engine's next Apply and goes back to the engine's screen. A new network can be
 * created by name.
 */
public class GuiTabDetailedSelection extends GuiTabCore {

    // the screen of the same menu this tab was opened from, which its home button goes back to
    @Nullable
    private final Screen mParent;
    /**
     * The list the current buttons were built from, in the same order. containerTick compares
     * against it.
     */
    private List<FluxNetwork> mNetworks = List.of();
    /**
     * Replaced on every init, so it refers to the box currently on screen.
     */
    private EditBox mName;
    /**
     * Starts PRIVATE and is flipped only by the security button. It is sent with each create
     * request.
     */
    private SecurityLevel mSecurity = SecurityLevel.PRIVATE;

    public GuiTabDetailedSelection(@Nonnull FluxMenu menu, @Nonnull Player player) {
        super(menu, player);
        Screen current = Minecraft.getInstance().screen;
        // Only a screen showing this same menu object becomes the parent. Otherwise it is null and
        // init adds no home button.
        mParent = current instanceof MenuAccess<?> access && access.getMenu() == menu ? current : null;
    }

    @Override
    public EnumNavigationTab getNavigationTab() {
        return EnumNavigationTab.TAB_SELECTION;
    }

    @Override
    protected void init() {
        super.init();
        if (mParent != null) {
            addRenderableWidget(Button.builder(Component.translatable(EnumNavigationTab.TAB_HOME.mTranslationKey),
                    b -> minecraft.setScreen(mParent)).bounds(leftPos, topPos - 20, 60, 18).build());
        }
        // Captured before the buttons are built, so each button's lambda holds its own network and
        // the list matches the rows.
        mNetworks = usableNetworks();
        int y = topPos + 22;
        for (FluxNetwork network : mNetworks) {
            addRenderableWidget(Button.builder(Component.literal(network.getNetworkName()),
                    b -> select(network.getNetworkID())).bounds(leftPos + 8, y, imageWidth - 16, 16).build());
            // Rows are 16 high and 18 apart, so there is a 2-pixel gap. The third network's button
            // starts at topPos + 22 + 36 = topPos + 58.
            y += 18;
        }
        int formY = topPos + imageHeight - 30;
        // rebuildWidgets calls init again and creates a fresh box. Reading the old box first keeps
        // the typed name across rebuilds.
        String name = mName != null ? mName.getValue() : "";
        mName = addRenderableWidget(new EditBox(font, leftPos + 8, formY, 70, 16, Component.empty()));
        mName.setMaxLength(24);
        mName.setValue(name);
        addRenderableWidget(Button.builder(securityLabel(), b -> {
            // Only two levels alternate here. The label is recomputed from the new value, so it
            // always names the level that will be sent.
            mSecurity = mSecurity == SecurityLevel.PRIVATE ? SecurityLevel.PUBLIC : SecurityLevel.PRIVATE;
            b.setMessage(securityLabel());
        }).bounds(leftPos + 82, formY, 46, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.fluxnetworks.selection.create"), b -> {
            // A blank or whitespace-only name sends nothing and leaves the field as it is.
            if (!mName.getValue().isBlank()) {
                ClientMessages.createNetwork(getToken(), mName.getValue(), mSecurity);
                mName.setValue("");
            }
        }).bounds(leftPos + 132, formY, 36, 16).build());
    }

    @Nonnull
    private List<FluxNetwork> usableNetworks() {
        // Sorting by id gives a fixed order whatever order the cache's map yields. Without it, the
        // equals check in containerTick could see a change where there is none.
        return ClientCache.getAllNetworks().stream().filter(network -> network.canPlayerAccess(mPlayer))
                .sorted(Comparator.comparingInt(FluxNetwork::getNetworkID)).toList();
    }

    @Nonnull
    private Component securityLabel() {
        // The key comes from the enum name in lower case with Locale.ROOT, e.g. PRIVATE gives
        // gui.fluxnetworks.security.private.
        return Component.translatable("gui.fluxnetworks.security." + mSecurity.name().toLowerCase(Locale.ROOT));
    }

    private void select(int networkId) {
        // The Test Engine keeps the choice on its client-side menu and returns to the parent
        // screen. Every other menu sends it to the server at once.
        if (menu instanceof TestEngineMenu engine) {
            engine.setNetworkId(networkId);
            minecraft.setScreen(mParent);
        } else {
            ClientMessages.setNetwork(getToken(), networkId);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // List equality is element by element. An added, removed or reordered network rebuilds all
        // widgets, and the name field keeps its text.
        if (!usableNetworks().equals(mNetworks)) {
            rebuildWidgets();
        }
    }

    @Override
    protected void drawForegroundLayer(GuiGraphics gr, int mouseX, int mouseY, float partialTicks) {
        super.drawForegroundLayer(gr, mouseX, mouseY, partialTicks);
        gr.drawString(font, Component.translatable("gui.fluxnetworks.selection.title"), leftPos + 8, topPos + 8, 0xFFFFFF, false);
    }
}
