/*
 * Tests where a Test Engine's per-tick output goes, by measuring stored amounts after a set number
 * of ticks. The run helper sets the output and switches the engine on through its screen. Each
 * test then varies the engine's authorization, its neighbours, its chosen network or a reload. It
 * compares storage contents, the personal store, a Mekanism test cell's counters and the screen's
 * status lines.
 */
package sonar.fluxnetworks.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static sonar.fluxnetworks.TestGame.at;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import sonar.fluxnetworks.MekanismTestMod;
import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.common.item.TestEngineItem;
import sonar.fluxnetworks.register.RegistryItems;

/**
 * The Test Engine: an authorized, enabled engine pushes its output each tick into the blocks beside
 * it (BigNumber targets first, then Mekanism before FN, round-robin by side) or into its chosen network, and
 * its screen reports the last tick; an unauthorized or disabled one pushes nothing; its state survives a
 * reload and its authorization its drop.
 */
class TileTestEngineTest {

    /**
     * Both sides pass through BigNumber's string form, so the expected text may be any form it
     * parses, such as 3E301 or 7500.
     */
    static void assertStored(TestGame game, BlockPos pos, String expected) {
        assertEquals(new BigNumber(expected).toString(),
                game.capability(FluxCapabilities.BIG_NUMBER_BLOCK, pos).getEnergyStored().toString());
    }

    /**
     * Opens the engine's screen, sets that output, switches the engine on and applies.
     */
    static void run(TestGame game, BlockPos engine, String output) {
        game.player.useBlock(engine);
        game.type(0, output);
        game.press("Disabled");
        game.press("Apply");
    }

    @Test
    void authorizedEngineFillsTheStorageBesideItEachTick() {
        TestGame game = new TestGame();
        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), at(0));
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(1));
        game.player.useBlock(at(0));
        // 1.5 x 10^300 per tick for 20 ticks gives 3 x 10^301 in the storage.
        game.press("Scientific");
        game.type(0, "1.5");
        game.type(1, "300");
        game.press("Disabled");
        game.press("Apply");
        game.tick(20);
        assertStored(game, at(1), "3E301");
        game.assertShows("Receivable   1.5E300 FE/t", "Actual   1.5E300 FE/t", "No network  |  Authorized");
    }

    @Test
    void onlyAuthorizedEnabledEnginesOutputAndTheDropKeepsAuthorization() {
        TestGame game = new TestGame();
        // A plain engine item is unauthorized: after 20 ticks at 2500 the storage is still empty,
        // and the screen says why.
        game.place(RegistryItems.TEST_ENGINE.get(), at(0));
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(1));
        run(game, at(0), "2500");
        game.tick(20);
        assertStored(game, at(1), "0");
        game.assertShows("Receivable   0 FE/t", "Actual   0 FE/t", "No network  |  Unauthorized: no output");
        // Breaking it and placing its drop keeps it unauthorized.
        game.player.placeBlock(game.player.breakBlock(at(0)), at(0));
        run(game, at(0), "2500");
        game.tick(1);
        assertStored(game, at(1), "0");

        game.player.breakBlock(at(0));
        // An authorized engine's drop, placed again, still outputs: 2 ticks x 2500 = 5000.
        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), at(0));
        game.player.placeBlock(game.player.breakBlock(at(0)), at(0));
        run(game, at(0), "2500");
        game.tick(2);
        assertStored(game, at(1), "5000");
        // Disabling through Enabled and Apply stops output, so the storage stays at 5000.
        game.press("Enabled");
        game.press("Apply");
        game.tick(2);
        assertStored(game, at(1), "5000");
    }

    @Test
    void bigNumberTargetsFirstThenMekanismBeforeFnRoundRobinBySide() {
        TestGame game = new TestGame();
        // Loads the Mekanism test mod so its cell block can be placed; the checks read the cell's
        // strict and fn fields.
        ModLoader.load(MekanismTestMod.class);
        BlockPos pni = at(0).relative(Direction.UP);
        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), at(0));
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(1));
        game.place(RegistryItems.PERSONAL_NETWORK_INTERFACES[8].get(), pni);
        game.server.overworld().setBlock(at(-1), MekanismTestMod.CELL.get().defaultBlockState(), Block.UPDATE_ALL);
        MekanismTestMod.Cell cell = (MekanismTestMod.Cell) game.server.overworld().getBlockEntity(at(-1));
        run(game, at(0), "2500");
        // With the BigNumber storage beside it, all 3 x 2500 = 7500 go there, and the interface
        // and the cell get nothing.
        game.tick(3);
        assertStored(game, at(1), "7500");
        assertEquals(0, game.capability(FluxCapabilities.BLOCK, pni).getEnergyStoredL());
        assertEquals(0, cell.strict + cell.fn);

        // the cell (west) takes at most 1000 through Mekanism, the interface (up) the rest; the first side turns
        game.player.breakBlock(at(1));
        // 6 ticks x 2500 = 15000 split into 3000 for the cell, all through strict and none through
        // fn, and 12000 for the interface above.
        game.tick(6);
        assertEquals(3000, cell.strict);
        assertEquals(0, cell.fn);
        assertEquals(12000, game.capability(FluxCapabilities.BLOCK, pni).getEnergyStoredL());
    }

    @Test
    void chosenNetworkTakesTheOutputInsteadOfNeighboursAndAllSurvivesReload() {
        TestGame game = new TestGame();
        game.player.placeBlock(TestEngineItem.createAuthorizedStack(), at(0));
        // The storage at x=1 and the interface at x=-1 are neighbours; the storage at x=4 is the
        // one that will join the network.
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(1));
        game.place(RegistryItems.PERSONAL_NETWORK_INTERFACES[8].get(), at(-1));
        game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), at(4));
        game.tick(1);
        game.player.useBlock(at(0));
        game.press("Network");
        game.createNetwork("Net");
        game.type(0, "2500");
        game.press("Disabled");
        game.press("Apply");
        // the network has no device yet and takes nothing, and the rest does not go to the neighbours
        game.tick(1);
        // Once the far storage joins Net it gets 4 x 2500 = 10000, while both neighbours stay at
        // 0.
        game.player.useBlock(at(4));
        game.press("Network");
        game.press("Net");
        game.tick(4);
        assertStored(game, at(4), "10000");
        assertStored(game, at(1), "0");
        assertEquals(0, game.capability(FluxCapabilities.BLOCK, at(-1)).getEnergyStoredL());
        ServerPlayer other = game.server.addOtherPlayer("Other");
        other.setPos(0.5, 64, 0.5);
        // Another player's use opens no engine menu.
        other.useBlock(at(0));
        assertFalse(other.containerMenu instanceof TestEngineMenu);

        // After reload the screen shows the saved output, network, authorization and Enabled
        // state, and the engine still feeds only Net.
        game = game.reload();
        game.player.useBlock(at(0));
        game.tick(20);
        assertStored(game, at(1), "0");
        game.assertShows("|2.5E3|", "Actual   2.5E3 FE/t", "Net  |  Authorized", "[Network]   [Revert]   [Apply]   [Enabled]");
    }
}
