// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: this machine's client, its player and its
// screen on a 640 by 360 (GUI-scaled) window. Ticking and rendering the screen are the host's calls.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;

    public final Options options = new Options();
    public final Font font = new Font();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /**
     * One client tick: the screen's.
     */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    /**
     * Renders the screen with the mouse at that position and returns what it drew.
     */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics guiGraphics = new GuiGraphics();
        if (screen != null) {
            screen.render(guiGraphics, mouseX, mouseY, 0.0F);
        }
        return guiGraphics;
    }
}
