/*
 * Checks that loading the mod registers exactly the expected blocks, items and block entity types
 * under its namespace, along with the listed menu types and data components. It places, inspects
 * and breaks every device at one position. It then drives the Test Engine's screen through each
 * input field and mode, then the storage's screen, rendering over a grid of mouse positions. Every
 * drawn text, tooltip and item tooltip must be free of untranslated fluxnetworks. keys.
 */
package sonar.fluxnetworks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.common.device.TilePersonalNetworkInterface;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.device.TileUltimateFluxPlug;
import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.common.item.TestEngineItem;
import sonar.fluxnetworks.register.RegistryItems;
import sonar.fluxnetworks.register.RegistryMenuTypes;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The mod's start: loading registers every block, item, block entity type, menu type and data component
 * under {@code fluxnetworks:}, and no screen or item shows an untranslated key.
 */
class FluxNetworksTest {

    @Test
    void loadingRegistersEveryPartAndTranslatesEveryText() {
        TestGame game = new TestGame();
        // Insertion order fixes the order in which devices are placed.
        Map<String, Class<?>> devices = new LinkedHashMap<>(Map.of("test_engine", TileTestEngine.class,
                "ultimate_flux_storage", TileUltimateFluxStorage.class));
        // Adds nine numbered variants of each of three devices, for 2 + 27 = 29 expected paths.
        for (int i = 0; i < 9; i++) {
            devices.put("ultimate_flux_plug_" + i, TileUltimateFluxPlug.class);
            devices.put("ultimate_flux_point_" + i, TileUltimateFluxPoint.class);
            devices.put("personal_network_interface_" + i, TilePersonalNetworkInterface.class);
        }
        // The registries must hold exactly these paths in the mod's namespace, with none missing
        // and none extra.
        assertEquals(devices.keySet(), ours(BuiltInRegistries.BLOCK.keySet()));
        assertEquals(devices.keySet(), ours(BuiltInRegistries.ITEM.keySet()));
        assertEquals(devices.keySet(), ours(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet()));
        // Every device goes to the same spot in turn. Breaking each one at the end of its check
        // frees the spot for the next.
        BlockPos pos = TestGame.at(5);
        devices.forEach((name, type) -> {
            ResourceLocation id = FluxNetworks.location(name);
            Item item = BuiltInRegistries.ITEM.get(id);
            game.place(item, pos);
            BlockEntity tile = game.server.overworld().getBlockEntity(pos);
            assertSame(type, tile.getClass(), name);
            assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id), tile.getType(), name);
            // Every device except the Test Engine must expose the long-valued energy capability at
            // its position.
            assertTrue(type == TileTestEngine.class || game.capability(FluxCapabilities.BLOCK, pos) != null, name);
            // The stack dropped by breaking the block is checked for untranslated tooltip lines.
            assertTranslated(game.player.breakBlock(pos).getTooltipLines(Item.TooltipContext.EMPTY, game.player,
                    TooltipFlag.NORMAL).stream().map(Component::getString), name);
        });
        Stream.of(RegistryMenuTypes.TEST_ENGINE_MENU.get(), RegistryMenuTypes.FLUX_MENU.get()).forEach(menu ->
                assertEquals(FluxNetworks.MODID, BuiltInRegistries.MENU.getKey(menu).getNamespace()));
        Stream.of(FluxDataComponents.TEST_ENGINE_AUTHORIZED, FluxDataComponents.FLUX_COLOR, FluxDataComponents.STORED_ENERGY,
                FluxDataComponents.SYMBOL_ENERGY, FluxDataComponents.FLUX_CONFIG).forEach(component ->
                assertEquals(FluxNetworks.MODID, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component).getNamespace()));

        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), TestGame.at(0));
        game.player.useBlock(TestGame.at(0));
        scan(game, 4);
        // Indexed by field number. The loop restores fields 1 to 5 from it after each invalid
        // input.
        String[] valid = {"1", "0", "0", "0", "300", "0"};
        for (int field = 1; field < 6; field++) {
            // Before fields 1 and 2, it presses Scientific and then Array, types 1 into field 0
            // and scans the new layout.
            if (field < 3) {
                game.press(field == 1 ? "Scientific" : "Array");
                game.type(0, "1");
                scan(game, 4);
            }
            // It types the invalid x into the field and presses Apply. Step 720 renders only at
            // mouse (0, 0): x stops before 1440 and y before 720. Restoring a valid value
            // afterwards leaves exactly one bad field on each pass.
            game.type(field, "x");
            game.press("Apply");
            scan(game, 720);
            game.type(field, valid[field]);
        }
        game.press("Network");
        scan(game, 4);
        // The storage is placed next to the engine and opened. Its Network screen is scanned after
        // Private is pressed, which flips the form to public.
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), TestGame.at(1));
        game.player.useBlock(TestGame.at(1));
        scan(game, 4);
        game.press("Network");
        game.press("Private");
        scan(game, 4);
    }

    /**
     * Keeps only this mod's keys and drops the namespace, so they compare to the bare device
     * names.
     */
    private static Set<String> ours(Set<ResourceLocation> keys) {
        return keys.stream().filter(key -> key.getNamespace().equals(FluxNetworks.MODID))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
    }

    /**
     * Covers a 640 by 360 area. With step 4 that is 80 columns by 90 rows, or 7200 renders. Each
     * render's texts and tooltip are checked.
     */
    private static void scan(TestGame game, int step) {
        for (int x = 0; x < 640; x += 2 * step) {
            for (int y = 0; y < 360; y += step) {
                GuiGraphics drawn = game.client.render(x, y);
                assertTranslated(Stream.concat(drawn.getTexts().stream().map(GuiGraphics.Text::text),
                        drawn.getTooltip().stream()), game.client.screen.getClass().getSimpleName());
            }
        }
    }

    private static void assertTranslated(Stream<String> texts, String where) {
        // Any text containing fluxnetworks. counts as a raw key. The failure message names where
        // it appeared and the text.
        texts.forEach(text -> assertFalse(text.contains("fluxnetworks."), where + ": " + text));
    }
}
