package sonar.fluxnetworks.example;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;

import org.lwjgl.glfw.GLFW;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.common.item.TestEngineItem;
import sonar.fluxnetworks.register.RegistryItems;

/**
 * Loads Flux Networks under the stand-ins for the game and plays what a player would: places an
 * authorized Test Engine beside an Ultimate Flux Storage, sets the engine's output in its screen,
 * lets the server tick, then opens the storage's screen. Prints what both screens draw.
 */
public final class Example {

    public static void main(String[] args) {
        ModLoader.load(FluxNetworks.class);
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = server.addPlayer("Dev");
        Minecraft client = Minecraft.getInstance();

        BlockPos enginePos = new BlockPos(0, 64, 0);
        BlockPos storagePos = enginePos.relative(Direction.EAST);
        player.setPos(0.5, 64, 2.5);
        player.placeBlock(TestEngineItem.createAuthorizedStack(), enginePos);
        player.placeBlock(new ItemStack(RegistryItems.ULTIMATE_FLUX_STORAGE.get()), storagePos);

        // 1.5E300 FE a tick, in the scientific mode
        player.useBlock(enginePos);
        press(client, "Scientific");
        type(client, 0, "1.5");
        type(client, 1, "300");
        press(client, "Disabled");
        press(client, "Apply");
        for (int i = 0; i < 20; i++) {
            server.tickServer();
            client.tick();
        }
        print("Test Engine", client);

        client.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        player.useBlock(storagePos);
        for (int i = 0; i < 20; i++) {
            server.tickServer();
            client.tick();
        }
        print("Ultimate Flux Storage", client);
    }

    /**
     * Presses the screen's button with that label.
     */
    public static void press(Minecraft client, String label) {
        client.screen.children().stream()
                .filter(widget -> widget instanceof Button button && button.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new IllegalStateException("No button " + label))
                .onPress();
    }

    /**
     * Types into the screen's n-th text field.
     */
    public static void type(Minecraft client, int field, String value) {
        client.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .toList().get(field).setValue(value);
    }

    /**
     * @return the text the screen draws with the mouse at that position, line by line, left to right
     */
    public static List<String> screenLines(Minecraft client, int mouseX, int mouseY) {
        GuiGraphics drawn = client.render(mouseX, mouseY);
        Map<Integer, List<GuiGraphics.Text>> lines = new TreeMap<>(drawn.getTexts().stream()
                .filter(text -> !text.text().isBlank()).collect(Collectors.groupingBy(GuiGraphics.Text::y)));
        return lines.values().stream().map(line -> line.stream().sorted(Comparator.comparingInt(GuiGraphics.Text::x))
                .map(GuiGraphics.Text::text).collect(Collectors.joining("   "))).toList();
    }

    private static void print(String name, Minecraft client) {
        System.out.println("=== " + name + " screen ===");
        screenLines(client, 0, 0).forEach(System.out::println);
        System.out.println();
    }

    private Example() {
    }
}
