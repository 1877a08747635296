// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping, with NeoForge's isActiveAndMatches.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {

    private final InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.key = new InputConstants.Key(keyCode);
    }

    /**
     * Key only; NeoForge also checks context and modifier.
     */
    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return key.equals(keyCode);
    }
}
