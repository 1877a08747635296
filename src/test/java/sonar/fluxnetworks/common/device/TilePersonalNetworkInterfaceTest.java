/*
 * Checks the Personal Network Interface through TestGame. An interface placed without a network
 * choice connects to its owner's personal network from FluxNetworkData, so interfaces at different
 * positions and variants share one store, while another player's interface reaches a separate one.
 * Energy moves through the FN long capability, and shift-using an interface reports the stored
 * amount as a chat message. The network's total input and output are BigIntegers, checked after
 * ticks and across reload. The last test puts an interface into an ordinary flux network, where it
 * stores what a plug takes and supplies a point.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.connection.PersonalFluxNetwork;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.register.RegistryItems;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Personal Network Interface: each interface reaches its owner's personal network, which
 * stores what is pushed in, gives what is drawn, counts both and survives a reload.
 */
class TilePersonalNetworkInterfaceTest {

    private static final BlockPos A = TestGame.at(-2), B = TestGame.at(2);

    private static Item pni() {
        return RegistryItems.PERSONAL_NETWORK_INTERFACES[0].get();
    }

    private static IFNEnergyStorage fn(TestGame game, BlockPos pos) {
        return game.capability(FluxCapabilities.BLOCK, pos);
    }

    /**
     * Presets the stack to join the given network with the given limit and no priority.
     */
    private static ItemStack configured(Item item, int network, Optional<Long> limit) {
        ItemStack stack = new ItemStack(item);
        stack.set(FluxDataComponents.FLUX_CONFIG, new FluxDeviceConfigComponent(network, Optional.empty(), limit, Optional.empty()));
        return stack;
    }

    /**
     * Shift is held only for this one use, so later uses are plain; commas are stripped so amounts
     * compare as bare digits, and null means no message came.
     */
    private static String sneakUse(TestGame game, BlockPos pos) {
        game.player.setShiftKeyDown(true);
        game.player.useBlock(pos);
        game.player.setShiftKeyDown(false);
        var message = game.player.getClient().getLastMessage();
        return message == null ? null : message.getString().replace(",", "");
    }

    @Test
    void ownersInterfacesShareOneStoreAndOpenOnlyForHim() {
        TestGame game = new TestGame();
        game.place(pni(), A);
        // Variant 8 at B shares A's store.
        game.place(RegistryItems.PERSONAL_NETWORK_INTERFACES[8].get(), B);
        ServerPlayer other = game.server.addOtherPlayer("Other");
        other.placeBlock(new ItemStack(pni()), TestGame.at(4));
        // The tick lets the interfaces connect before any transfer.
        game.tick(1);
        // A takes 5000; the other player's interface gives nothing because his store is empty,
        // while B draws 2000 from the shared 5000.
        assertEquals(5000, fn(game, A).receiveEnergyL(5000, false));
        assertEquals(0, fn(game, TestGame.at(4)).extractEnergyL(1000, false));
        assertEquals(2000, fn(game, B).extractEnergyL(2000, false));

        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RegistryItems.TEST_ENGINE.get()));
        // Holding the Test Engine item, a sneak-use sends no message, and a plain use opens the
        // interface's screen.
        assertNull(sneakUse(game, A));
        game.player.useBlock(A);
        assertTrue(game.screen(0, 0).toString().contains("Personal Network Interface (State 0)"));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Empty-handed, the sneak-use reports 5000 - 2000 = 3000.
        assertEquals("3000 FE", sneakUse(game, A));
        // The other player can't open the owner's interface but can open his own.
        other.useBlock(A);
        assertSame(other.inventoryMenu, other.containerMenu);
        other.useBlock(TestGame.at(4));
        assertNotSame(other.inventoryMenu, other.containerMenu);
    }

    @Test
    void personalNetworkHoldsAnyAmountCountsTotalsAndSurvivesReload() {
        TestGame game = new TestGame();
        game.place(pni(), A);
        game.tick(1);
        IFNEnergyStorage storage = fn(game, A);
        // A simulated receive is accepted in full but neither stored nor counted.
        assertEquals(7000, storage.receiveEnergyL(7000, true));
        // Both Long.MAX_VALUE pushes succeed, storing 2 x Long.MAX_VALUE, though the long view
        // reports only Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, storage.receiveEnergyL(Long.MAX_VALUE, false));
        assertEquals(Long.MAX_VALUE, storage.receiveEnergyL(Long.MAX_VALUE, false));
        assertEquals(Long.MAX_VALUE, storage.getEnergyStoredL());
        assertEquals(10, storage.extractEnergyL(10, true));
        // Drawing Long.MAX_VALUE and then Long.MAX_VALUE - 10 leaves 10 stored; the simulated draw
        // of 10 counts for nothing.
        assertEquals(Long.MAX_VALUE, storage.extractEnergyL(Long.MAX_VALUE, false));
        assertEquals(Long.MAX_VALUE - 10, storage.extractEnergyL(Long.MAX_VALUE - 10, false));
        PersonalFluxNetwork network = FluxNetworkData.getOrCreatePersonalNetwork(game.player.getUUID());
        game.tick(1);
        // After the tick, input is 2 x Long.MAX_VALUE and output is that minus 10, both past long
        // range.
        BigInteger in = BigInteger.valueOf(Long.MAX_VALUE).shiftLeft(1), out = in.subtract(BigInteger.TEN);
        assertEquals(in, network.getTotalInput());
        assertEquals(out, network.getTotalOutput());
        // 10 + 4990 leaves exactly 5000 to check after reload.
        storage.receiveEnergyL(4990, false);
        game.tick(1);

        TestGame reloaded = game.reload();
        reloaded.tick(1);
        assertEquals(5000, fn(reloaded, A).getEnergyStoredL());
        // The reloaded totals keep the earlier counts, with the 4990 added to input.
        network = FluxNetworkData.getOrCreatePersonalNetwork(game.player.getUUID());
        assertEquals(in.add(BigInteger.valueOf(4990)), network.getTotalInput());
        assertEquals(out, network.getTotalOutput());
    }

    @Test
    void interfaceInAFluxNetworkStoresWhatPlugsTakeAndSuppliesPoints() {
        TestGame game = new TestGame();
        BlockPos plug = TestGame.at(1);
        game.place(RegistryItems.ULTIMATE_FLUX_PLUGS[0].get(), plug);
        game.player.useBlock(plug);
        game.createNetwork("Net");
        // With network 1 set, the interface works inside Net: the plug's 6000 end up stored in it.
        game.player.placeBlock(configured(pni(), 1, Optional.empty()), A);
        game.tick(1);
        assertEquals(6000, fn(game, plug).receiveEnergyL(6000, false));
        game.tick(1);
        assertEquals("6000 FE", sneakUse(game, A));
        game.player.placeBlock(configured(RegistryItems.ULTIMATE_FLUX_POINTS[0].get(), 1, Optional.empty()), B);
        game.tick(1);
        // The point, drawn without limit, gives all 6000 and leaves the interface empty.
        assertEquals(6000, fn(game, B).extractEnergyL(Long.MAX_VALUE, false));
        assertEquals(0, fn(game, A).getEnergyStoredL());
    }
}
