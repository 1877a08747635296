package sonar.fluxnetworks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.example.Example;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the mod as the example does: a new level with the client's player "Dev" at the origin,
 * where the tests place their blocks; the screen is played and read through the example's helpers.
 */
public final class TestGame {

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client = Minecraft.getInstance();

    public TestGame() {
        this(new MinecraftServer());
    }

    private TestGame(MinecraftServer server) {
        // This runs for every TestGame, including the one that reload makes.
        ModLoader.load(FluxNetworks.class);
        this.server = server;
        player = server.addPlayer("Dev");
        // The player is centred on the block at (0, 64, 0), the same height at() uses.
        player.setPos(0.5, 64, 0.5);
    }

    /**
     * Saves the level and starts a new server from it, which the player joins again.
     */
    public TestGame reload() {
        // A new player named Dev is added to the loaded server.
        return new TestGame(MinecraftServer.load(server.save()));
    }

    public static BlockPos at(int x) {
        return new BlockPos(x, 64, 0);
    }

    public void place(ItemLike item, BlockPos pos) {
        player.placeBlock(new ItemStack(item), pos);
    }

    /**
     * Server ticks, each followed by a client tick.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server ticks first, so each client tick follows the server tick it belongs to.
            server.tickServer();
            client.tick();
        }
    }

    /**
     * @return the capability on the block's top face
     */
    public <T> T capability(BlockCapability<T, Direction> capability, BlockPos pos) {
        // Only the UP face is asked, so a capability given only on other faces reads as null.
        return server.overworld().getCapability(capability, pos, Direction.UP);
    }

    /**
     * In the open network selection tab: creates a network of that name and, once it is listed, picks it.
     */
    public void createNetwork(String name) {
        // Field 0 is the name box. One tick lets the new network reach the client list and the tab
        // rebuild before its button can be pressed.
        type(0, name);
        press("Create");
        tick(1);
        press(name);
    }

    public void press(String label) {
        Example.press(client, label);
    }

    public void type(int field, String value) {
        Example.type(client, field, value);
    }

    public List<String> screen(int mouseX, int mouseY) {
        return Example.screenLines(client, mouseX, mouseY);
    }

    /**
     * Asserts that the screen shows these lines among its others.
     */
    public void assertShows(String... lines) {
        // The screen is read with the mouse at (0, 0). Order is not checked, and a failure prints
        // the whole screen.
        List<String> screen = screen(0, 0);
        assertTrue(screen.containsAll(List.of(lines)), screen::toString);
    }
}
