// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionResult.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}
