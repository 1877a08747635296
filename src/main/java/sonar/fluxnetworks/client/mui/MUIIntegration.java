package sonar.fluxnetworks.client.mui;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Drawing helpers for the mod's screens.
 */
public final class MUIIntegration {

    /**
     * Draws a one-pixel frame around the given area in an opaque colour.
     */
    public static void drawOuterFrame(@Nonnull GuiGraphics gr, int x, int y, int width, int height, int color) {
        int argb = 0xFF000000 | color;
        gr.fill(x - 1, y - 1, x + width + 1, y, argb);
        gr.fill(x - 1, y + height, x + width + 1, y + height + 1, argb);
        gr.fill(x - 1, y, x, y + height, argb);
        gr.fill(x + width, y, x + width + 1, y + height, argb);
    }

    private MUIIntegration() {
    }
}
