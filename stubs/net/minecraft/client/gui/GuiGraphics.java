// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics. Nothing is drawn: the text a screen
// draws is recorded with its position and colour, and so is the tooltip, so that a screen can be printed
// and read. Filled areas are not kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {

    /**
     * A string drawn at a position on the screen.
     */
    public record Text(String text, int x, int y, int color) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private List<String> tooltip = List.of();

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        int[] offset = pose.last();
        texts.add(new Text(text, x + offset[0], y + offset[1], color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltip = List.of(text.getString());
    }

    public void renderComponentTooltip(Font font, List<Component> tooltipLines, int mouseX, int mouseY) {
        tooltip = tooltipLines.stream().map(Component::getString).toList();
    }

    /**
     * @return the text drawn so far, in drawing order
     */
    public List<Text> getTexts() {
        return texts;
    }

    /**
     * @return the lines of the tooltip drawn last, or none
     */
    public List<String> getTooltip() {
        return tooltip;
    }
}
