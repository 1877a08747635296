/*
 * Runs a full game: places an Ultimate Flux Storage, fills it through the big-number capability,
 * opens its screen and reads the rendered lines and tooltips. The network lines need the storage
 * joined to a network through the selection tab. Draining goes through the standard block energy
 * capability, one tick at a time. Energy lines follow the store on the next tick, while network
 * flow and time to empty refresh on a twenty-tick cycle, which the tick counts in these tests are
 * set to match.
 */
package sonar.fluxnetworks.client.gui;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

import static org.junit.jupiter.api.Assertions.*;
import static sonar.fluxnetworks.TestGame.at;
import static sonar.fluxnetworks.register.RegistryItems.ULTIMATE_FLUX_STORAGE;

/**
 * The Ultimate Flux Storage's screen (stored energy, level, exponent, network flow, time to
 * empty, layer usage and their tooltips), its refresh and level-up overlay, and the energy its drop keeps.
 */
class GuiUltimateFluxStorageTest {

    // the screen's content starts at leftPos + 16
    private static final int CONTENT_X = (640 - 176) / 2 + 16;

    @Test
    void showsTheStoredEnergyAndTheNetworkDrainingIt() {
        TestGame game = open(new BigNumber(1_200_000_000L));
        join(game);
        // 20 drains of 1000 FE take 1.2E9 down to 1.19998E9. At 1000 FE a tick the rest lasts
        // 1199980 ticks, which is 59999 s = 16h 39min 59s.
        drain(game, 20);
        assertEquals(List.of("[Network]", "Ultimate Flux Storage", "Stored", "1.19998E9 FE", "Level: 0",
                "Exponent: 9", "Network Input: 0 FE/t", "Network Output: 1E3 FE/t", "Empty in: 16h 39min 59s",
                "Exponent digits: 1 / 393216", "Net   Ultimate Flux Storage"), game.screen(0, 0));
        assertEquals(List.of("The stored energy, in compact form", "Exact value: 1.19998E9 FE",
                "At the lowest level: 1.19998E9 FE"), tooltip(game, "Stored"));
        assertEquals(List.of("The storage's energy level", "One energy level is 10^(2^24772608) FE", "Level: 0"),
                tooltip(game, "Level"));
        // The colon keeps the match off "Exponent digits".
        assertEquals(List.of("The power of ten of the stored energy", "Exact exponent: 9"), tooltip(game, "Exponent:"));
        assertEquals(List.of("Energy that entered the network in the last tick", "0 FE/t"), tooltip(game, "Network Input"));
        assertEquals(List.of("Energy that left the network in the last tick", "1E3 FE/t"), tooltip(game, "Network Output"));
        assertEquals(List.of("How long the stored energy lasts at the network's current drain",
                "Empty in: 16h 39min 59s"), tooltip(game, "Empty in"));
        // 393216 = 6 x 65536 digits, and only M digit 0 is used, holding the exponent 9.
        assertEquals(List.of("Non-zero digits in the six exponent layers", "Exponent digits: 1 / 393216",
                "M: 1 / 65536", "K: 0 / 65536", "digits: 0 / 65536", "maxCounter: 0 / 65536", "max+1: 0 / 65536",
                "max+2: 0 / 65536"), tooltip(game, "Exponent digits"));
        // Hovering two pixels left of the content shows no tooltip.
        assertEquals(List.of(), game.client.render(CONTENT_X - 2, 200).getTooltip());
    }

    @Test
    void linesFollowTheEnergyAtOnceAndTheNetworkEveryTwentyTicks() {
        TestGame game = open(new BigNumber(1_000_000L));
        join(game);
        game.tick(1);
        assertTrue(game.screen(0, 0).contains("1E6 FE"));
        // The energy line changes on the same tick, but network output stays 0 until the network's
        // numbers refresh.
        drain(game, 1);
        List<String> screen = game.screen(0, 0);
        assertTrue(screen.containsAll(List.of("9.99E5 FE", "Network Output: 0 FE/t", "Not draining")), screen::toString);
        drain(game, 17);
        assertTrue(game.screen(0, 0).contains("Network Output: 0 FE/t"));
        // This is the twentieth tick since opening: output turns to 1E3, and 981000 FE at 1000 a
        // tick lasts 981 ticks, shown as 49s.
        drain(game, 1);
        screen = game.screen(0, 0);
        assertTrue(screen.containsAll(List.of("9.81E5 FE", "Network Output: 1E3 FE/t", "Empty in: 49s")), screen::toString);
        big(game).receiveEnergy(new BigNumber("1E300"), false);
        game.tick(1);
        screen = game.screen(0, 0);
        // The energy shows 1E300 at once, but time to empty keeps the old 49s until the next
        // refresh.
        assertTrue(screen.containsAll(List.of("1E300 FE", "Exponent: 300", "Empty in: 49s")), screen::toString);
        drain(game, 19);
        // After that refresh the time to empty 1E300 is too large to count.
        assertTrue(game.screen(0, 0).contains("Empty in: too long to count"));
    }

    @Test
    void levelUpOverlayShowsWhenTheLevelRisesWhileOpen() {
        TestGame game = open(new BigNumber(5L));
        game.tick(1);
        assertEquals(List.of(), overlay(game));
        big(game).receiveEnergy(new BigNumber("1E300"), false);
        game.tick(1);
        // The overlay shows on the tick after the rise and is gone 39 ticks later.
        assertEquals(List.of("Energy level 2!"), overlay(game));
        game.tick(39);
        assertEquals(List.of(), overlay(game));
        // Reopening the screen starts without the overlay.
        game.player.useBlock(at(0));
        game.tick(1);
        assertEquals(List.of(), overlay(game));
    }

    @Test
    void theDropKeepsTheEnergyAndPlacingItRestoresIt() {
        TestGame game = open(new BigNumber(12345L));
        ItemStack drop = game.player.breakBlock(at(0));
        // Energy that fits in a long is kept directly in STORED_ENERGY.
        assertEquals(12345L, drop.get(FluxDataComponents.STORED_ENERGY));
        game.player.placeBlock(drop, at(1));
        assertEquals("1.2345E4 FE", big(game, 1).getEnergyStored().toString());
        big(game, 1).receiveEnergy(new BigNumber("1E300"), false);
        drop = game.player.breakBlock(at(1));
        // Beyond a long, STORED_ENERGY saturates at Long.MAX_VALUE and SYMBOL_ENERGY is added.
        // Placing the drop restores the full 1E300.
        assertEquals(Long.MAX_VALUE, drop.get(FluxDataComponents.STORED_ENERGY));
        assertNotNull(drop.get(FluxDataComponents.SYMBOL_ENERGY));
        game.player.placeBlock(drop, at(2));
        game.player.useBlock(at(2));
        game.tick(1);
        assertTrue(game.screen(0, 0).containsAll(List.of("1E300 FE", "Exponent: 300")));
    }

    /**
     * A new game with a storage at x = 0 holding that energy, its screen open.
     */
    private static TestGame open(BigNumber energy) {
        TestGame game = new TestGame();
        game.place(ULTIMATE_FLUX_STORAGE.get(), at(0));
        big(game).receiveEnergy(energy, false);
        // The screen opens last, after the energy is already in the block.
        game.player.useBlock(at(0));
        return game;
    }

    /**
     * Connects the open storage to a new network "Net" through the selection tab, then goes back.
     */
    private static void join(TestGame game) {
        // "Network" opens the selection tab that createNetwork expects, and "Back" returns to the
        // storage screen.
        game.press("Network");
        game.createNetwork("Net");
        game.press("Back");
    }

    /**
     * Ticks while a neighbour draws 1000 FE a tick from the storage.
     */
    private static void drain(TestGame game, int ticks) {
        // Each extract of 1000 FE is followed by exactly one tick, so the network sees 1000 FE a
        // tick.
        IEnergyStorage storage = game.capability(Capabilities.EnergyStorage.BLOCK, at(0));
        for (int i = 0; i < ticks; i++) {
            storage.extractEnergy(1000, false);
            game.tick(1);
        }
    }

    private static List<String> tooltip(TestGame game, String line) {
        // Rendering with the mouse at 0,0 finds the first line that starts with the label, and
        // orElseThrow fails the test if there is none. Hovering inside that line at CONTENT_X + 2,
        // y + 1 then returns its tooltip.
        int y = game.client.render(0, 0).getTexts().stream().filter(text -> text.text().startsWith(line))
                .findFirst().orElseThrow().y();
        return game.client.render(CONTENT_X + 2, y + 1).getTooltip();
    }

    private static List<String> overlay(TestGame game) {
        // Overlay lines are the screen lines that start with "Energy level".
        return game.screen(0, 0).stream().filter(line -> line.startsWith("Energy level")).toList();
    }

    private static IBigNumberEnergyStorage big(TestGame game) {
        return big(game, 0);
    }

    private static IBigNumberEnergyStorage big(TestGame game, int x) {
        // The big-number capability takes and reports energy beyond the int range of the standard
        // IEnergyStorage used in drain.
        return game.capability(FluxCapabilities.BIG_NUMBER_BLOCK, at(x));
    }
}
