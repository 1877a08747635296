// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the air block empty positions hold.
package net.minecraft.world.level.block;

public final class Blocks {

    public static final Block AIR = new Block(Block.Properties.of());

    private Blocks() {
    }
}
