// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting: the colour codes the mod uses.
package net.minecraft;

import java.util.regex.Pattern;

/**
 * Only seven of the game's 22 codes.
 */
public enum ChatFormatting {
    DARK_RED('4'),
    GOLD('6'),
    GRAY('7'),
    BLUE('9'),
    GREEN('a'),
    RED('c'),
    RESET('r');

    private static final Pattern STRIP_FORMATTING_PATTERN = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : STRIP_FORMATTING_PATTERN.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
