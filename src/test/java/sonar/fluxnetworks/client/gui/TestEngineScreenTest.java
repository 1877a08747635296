/*
 * Drives the Test Engine's screen through TestGame by typing into fields by index and pressing
 * buttons by label. It then checks the engine's block entity at the origin and the lines the
 * screen shows. Every test starts from open(). The tests show that field edits, the Enabled toggle
 * and the network choice stay on the screen until Apply, and Revert discards them. So
 * getOutputPerTick, getNetworkId and isEnabled only ever report what Apply committed.
 */
package sonar.fluxnetworks.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sonar.fluxnetworks.TestGame.at;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.item.TestEngineItem;
import sonar.fluxnetworks.register.RegistryItems;

/**
 * The Test Engine's screen: the value, scientific and array modes and the energy level build the
 * output that Apply sets on the engine; a bad field shows its error and Apply changes nothing; Revert; the
 * Enabled toggle; the network choice; the status lines refresh from the server.
 */
class TestEngineScreenTest {

    /**
     * A new game with an authorized engine at the origin, its screen open.
     */
    static TestGame open() {
        TestGame game = new TestGame();
        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), at(0));
        // Using the placed engine opens its screen, which each test then types into.
        game.player.useBlock(at(0));
        return game;
    }

    static TileTestEngine engine(TestGame game) {
        return (TileTestEngine) game.server.overworld().getBlockEntity(at(0));
    }

    /**
     * Compares with compareTo rather than equals, so the same value held in another form still
     * passes, such as 2.5 x 10^400 against 25 x 10^399; the message supplier renders the actual
     * value only on failure.
     */
    static void assertOutput(TestGame game, BigInteger expected) {
        BigNumber output = engine(game).getOutputPerTick();
        assertEquals(0, output.compareTo(BigNumber.valueOf(expected)), output::toString);
    }

    /**
     * Compares the exact calculation string, for values far too large to build as a BigInteger.
     */
    static void assertOutput(TestGame game, String expected) {
        assertEquals(expected, engine(game).getOutputPerTick().toCalculationString());
    }

    @Test
    void modesAndEnergyLevelBuildTheOutputApplySets() {
        TestGame game = open();
        // Value mode takes a plain decimal in field 0, here well beyond long range.
        game.type(0, "123456789012345678901234567890");
        game.press("Apply");
        assertOutput(game, new BigInteger("123456789012345678901234567890"));
        // Switching to Scientific re-expresses the applied value as mantissa and exponent: 30
        // digits give 1.2345...789 with exponent 29.
        game.press("Scientific");
        game.assertShows("|1.2345678901234567890123456789|   |29|");
        // Field 0 is the mantissa and field 1 the exponent, so 2.5 and 400 give 2.5 x 10^400,
        // written in the check as 25 x 10^399.
        game.type(0, "2.5");
        game.type(1, "400");
        game.press("Apply");
        assertOutput(game, BigInteger.valueOf(25).multiply(BigInteger.TEN.pow(399)));
        // In Array mode field 0 is the leading digit and field 4 the exponent digit; with the
        // layer and index fields left alone, 1 and 300 give 10^300.
        game.press("Array");
        game.type(0, "1");
        game.type(4, "300");
        game.press("Apply");
        assertOutput(game, BigInteger.TEN.pow(300));
        // position 1 x 65536 + 2, each worth 63 bits
        game.type(2, "1");
        game.type(3, "2");
        game.type(4, "5");
        game.press("Apply");
        // Layer 1 and index 2 make position 65538, so digit 5 sits at 65538 x 63 = 4128894 bits
        // and the exponent is 5 x 2^4128894.
        assertOutput(game, "1 x 10^(5 x 2^4128894) FE");
        // The tooltip at that spot reports how the position comes from layer and index.
        assertTrue(game.client.render(200, 215).getTooltip().contains("Position: 1 x 65536 + 2 = 65538"));
        // Back in Value mode, field 5 is the energy level; with value 7 and level 2 the exponent
        // is written with the level in parentheses.
        game.press("Value");
        game.type(0, "7");
        game.type(5, "2");
        game.press("Apply");
        assertOutput(game, "7 x 10^((2) x 2^24772608) FE");
    }

    @Test
    void badFieldsShowTheirErrorAndApplyChangesNothing() {
        TestGame game = open();
        game.type(0, "2500");
        game.press("Apply");
        // Each row holds mode, field index, typed text and expected error; an empty error skips
        // the message check, but the output must still stay at the applied 2500.
        String[][] cases = {
                {"Value", "0", "-5", ""},
                {"Value", "5", "x", "The energy level must be a non-negative whole number"},
                {"Scientific", "1", "-3", "The exponent must be a non-negative whole number"},
                {"Array", "2", "6", "The layer must be a whole number from 0 to 5"},
                {"Array", "3", "65536", "The index must be a whole number from 0 to 65535"},
                {"Array", "4", "zz", "The digit is not a valid exponent digit"}};
        for (String[] bad : cases) {
            // Revert each round discards the previous bad input so no case leaks into the next;
            // the mode button is pressed only for non-Value rows, so the loop relies on Revert
            // leaving the screen in Value mode.
            game.press("Revert");
            if (!bad[0].equals("Value")) game.press(bad[0]);
            game.type(Integer.parseInt(bad[1]), bad[2]);
            game.press("Apply");
            if (!bad[3].isEmpty()) game.assertShows(bad[3]);
            // 2500 has the calculation form 2.5E3, so any row that reached the engine would change
            // this.
            assertOutput(game, "2.5E3 FE");
        }
    }

    @Test
    void toggleAndNetworkWaitForApplyAndRevertDropsThem() {
        TestGame game = open();
        game.press("Network");
        game.assertShows("Network Selection");
        game.createNetwork("Net");
        game.type(0, "2500");
        // The toggle's label names the current state, so pressing Disabled shows Enabled, yet the
        // engine still reports network 0 and disabled.
        game.press("Disabled");
        game.assertShows("Net  |  Authorized", "[Network]   [Revert]   [Apply]   [Enabled]");
        assertEquals(0, engine(game).getNetworkId());
        assertFalse(engine(game).isEnabled());
        // Revert restores the engine's own values (0, no network, Disabled), and the Apply that
        // follows commits exactly those.
        game.press("Revert");
        game.assertShows("|0|", "No network  |  Authorized", "[Network]   [Revert]   [Apply]   [Disabled]");
        game.press("Apply");
        assertEquals(0, engine(game).getNetworkId());
        assertFalse(engine(game).isEnabled());
        assertOutput(game, "0 FE");

        game.press("Network");
        // Net is the first network made, so Apply sets id 1.
        game.press("Net");
        game.type(0, "2500");
        game.press("Disabled");
        game.press("Apply");
        assertEquals(1, engine(game).getNetworkId());
        assertTrue(engine(game).isEnabled());
        assertOutput(game, "2.5E3 FE");
        // Value and toggle are staged again, and Revert returns them to the applied 2.5E3 and
        // Enabled.
        game.type(0, "999");
        game.press("Enabled");
        game.press("Revert");
        game.assertShows("|2.5E3|", "Net  |  Authorized", "[Network]   [Revert]   [Apply]   [Enabled]");
        game.press("Enabled");
        game.press("Apply");
        assertFalse(engine(game).isEnabled());
    }

    @Test
    void statusLinesRefreshFromTheServer() {
        TestGame game = open();
        // A storage beside the engine takes its output, giving the status lines a non-zero figure.
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(1));
        game.type(0, "2500");
        game.press("Disabled");
        game.press("Apply");
        // The twenty-tick waits give the server time to send fresh status; after the storage is
        // broken, the same wait shows both lines at 0.
        game.tick(20);
        game.assertShows("Receivable   2.5E3 FE/t", "Actual   2.5E3 FE/t");
        game.player.breakBlock(at(1));
        game.tick(20);
        game.assertShows("Receivable   0 FE/t", "Actual   0 FE/t");
    }
}
