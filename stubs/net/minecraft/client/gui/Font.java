// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: every character is 5 pixels wide, about the game's average.
package net.minecraft.client.gui;

public class Font {

    public static final int CHAR_WIDTH = 5;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(maxWidth, 0) / CHAR_WIDTH));
    }
}
