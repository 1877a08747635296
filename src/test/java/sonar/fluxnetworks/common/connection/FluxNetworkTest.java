/*
 * Exercises flux networks end to end through TestGame: a player's plug screen creates a network,
 * devices join it through their screens or through a config component on the placed stack, and
 * ticks run the transfer between plugs, points and storages. Energy is pushed and pulled through
 * three capability views of the same block, and the tests check amounts, priorities, limits,
 * statistics, ownership and what survives reload. Most tests start from network(), which leaves
 * the plug screen at x = 0 open on network 1, and place devices preset to join it.
 */
package sonar.fluxnetworks.common.connection;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.register.ClientMessages;

import static org.junit.jupiter.api.Assertions.*;
import static sonar.fluxnetworks.TestGame.at;
import static sonar.fluxnetworks.register.RegistryItems.*;

/**
 * Flux networks made and joined in the selection tab; the transfer cycle between Ultimate Flux
 * Plugs, Points and Storages; what neighbours draw; the statistics; access; save and load.
 */
class FluxNetworkTest {

    @Test
    void devicesJoinANetworkMadeInTheSelectionTabAndMoveEnergy() {
        TestGame game = new TestGame();
        game.place(ULTIMATE_FLUX_PLUGS[0].get(), at(0));
        // A plug in no network accepts nothing.
        assertEquals(0, fe(game, 0).receiveEnergy(5000, false));
        game.player.useBlock(at(0));
        assertTrue(game.screen(0, 0).contains("Network Selection"));
        game.createNetwork("Net");
        // The last screen line names the device's network and the device, so this shows the plug
        // joined Net when it was created.
        assertEquals("Net   Ultimate Flux Plug (State 0)", last(game));
        game.place(ULTIMATE_FLUX_POINTS[0].get(), at(1));
        game.player.useBlock(at(1));
        // Pressing a network's name in the selection tab joins it.
        game.press("Net");
        game.place(ULTIMATE_FLUX_STORAGE.get(), at(2));
        game.player.useBlock(at(2));
        game.press("Network");
        game.press("Net");
        assertEquals("Net   Ultimate Flux Storage", last(game));

        // Now in Net, the plug takes all 5000; after one tick the point gives those 5000 even when
        // asked for 9000.
        assertEquals(5000, fe(game, 0).receiveEnergy(5000, false));
        game.tick(1);
        assertEquals(5000, fe(game, 1).extractEnergy(9000, false));
        // 1E300 is far beyond long range, so it goes in only through the BigNumber view; one tick
        // later it sits whole in the storage.
        assertEquals("1E300 FE", big(game, 0).receiveEnergy(new BigNumber("1E300"), false).toString());
        game.tick(1);
        assertEquals("1E300 FE", big(game, 2).getEnergyStored().toString());
    }

    @Test
    void pointsFillByPriorityUpToTheirLimitsThenFromTheStorage() {
        TestGame game = network();
        // Point x=1 has limit 1000 and priority 0, point x=2 has limit 3000 and priority 5, and
        // the storage has no practical limit.
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, 1000, 0);
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 2, 3000, 5);
        place(game, ULTIMATE_FLUX_STORAGE.get(), 3, Long.MAX_VALUE, 0);
        game.tick(1);
        // With 3500 in, the priority-5 point takes its full 3000 first and x=1 gets the remaining
        // 500, so draining returns [500, 3000].
        fe(game, 0).receiveEnergy(3500, false);
        game.tick(1);
        assertEquals(List.of(500L, 3000L), drain(game));
        // With 7500 in, the points take 1000 + 3000 and the storage keeps the other 3500.
        fe(game, 0).receiveEnergy(7500, false);
        game.tick(1);
        assertEquals(List.of(1000L, 3000L), drain(game));
        assertEquals("3.5E3 FE", big(game, 3).getEnergyStored().toString());
        // the plugs give nothing: the storage fills the higher priority first
        game.tick(1);
        assertEquals(List.of(500L, 3000L), drain(game));
        assertEquals("0 FE", big(game, 3).getEnergyStored().toString());
    }

    @Test
    void withoutStoragePlugsTakeNoMoreThanThePointsRoom() {
        TestGame game = network();
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, 1000, 0);
        game.tick(1);
        IEnergyStorage plug = fe(game, 0);
        // With one point of room 1000, the plug accepts 1000 of 5000, and the same when simulated;
        // that room then stays claimed, so the next call and the call after a tick take 0.
        assertEquals(1000, plug.receiveEnergy(5000, true));
        assertEquals(1000, plug.receiveEnergy(5000, false));
        assertEquals(0, plug.receiveEnergy(5000, false));
        game.tick(1);
        assertEquals(0, plug.receiveEnergy(5000, false));
        // Drawing 400 from the point frees exactly 400 of room for the plug.
        assertEquals(400, fe(game, 1).extractEnergy(400, false));
        assertEquals(400, plug.receiveEnergy(5000, false));
        // A storage lifts the cap, so the plug takes all 5000; once it is broken the plug takes
        // nothing again.
        place(game, ULTIMATE_FLUX_STORAGE.get(), 2, Long.MAX_VALUE, 0);
        game.tick(1);
        assertEquals(5000, plug.receiveEnergy(5000, false));
        game.player.breakBlock(at(2));
        game.tick(1);
        assertEquals(0, plug.receiveEnergy(5000, false));
    }

    @Test
    void neighboursDrawFromPointsAndStorageThroughEveryCapability() {
        TestGame game = network();
        // With point limit 10000, the plug's 100000 ends up as 10000 at the point and 90000 in the
        // storage.
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, 10000, 0);
        place(game, ULTIMATE_FLUX_STORAGE.get(), 2, Long.MAX_VALUE, 0);
        game.tick(1);
        fe(game, 0).receiveEnergy(100000, false);
        game.tick(1);
        // The point and the storage each give 1000 simulated, then 1000 and 2000 through the int
        // and long views (3000 in all), and each accepts nothing pushed in.
        for (int x = 1; x <= 2; x++) {
            assertEquals(1000, fe(game, x).extractEnergy(1000, true));
            assertEquals(1000, fe(game, x).extractEnergy(1000, false));
            assertEquals(2000, fn(game, x).extractEnergyL(2000, false));
            assertEquals(0, fe(game, x).receiveEnergy(1000, false));
            assertEquals(0, fn(game, x).receiveEnergyL(1000, false));
        }
        // The point had 10000 - 3000 = 7000 left, and a huge BigNumber request yields just that;
        // afterwards it is empty.
        assertEquals("7E3 FE", big(game, 1).extractEnergy(new BigNumber("1E300"), false).toString());
        assertEquals("0 FE", big(game, 1).receiveEnergy(new BigNumber(5L), false).toString());
        assertEquals(0, fe(game, 1).extractEnergy(1000, false));
        // The storage had 90000 - 3000 = 87000, shown as 8.7E4.
        assertEquals("8.7E4 FE", big(game, 2).extractEnergy(new BigNumber("1E300"), false).toString());
        assertEquals(0, fe(game, 2).extractEnergy(1000, false));
        // The plug gives nothing through any view.
        assertEquals(0, fn(game, 0).extractEnergyL(1000, false));
        assertEquals("0 FE", big(game, 0).extractEnergy(new BigNumber(5L), false).toString());
    }

    @Test
    void statisticsCountWhatCrossesTheNetworkOnce() {
        TestGame game = network();
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, 5000, 0);
        place(game, ULTIMATE_FLUX_STORAGE.get(), 2, Long.MAX_VALUE, 0);
        game.tick(1);
        big(game, 0).receiveEnergy(new BigNumber(100000L), false);
        // Opens the storage's screen, whose lines are read after the loop.
        game.player.useBlock(at(2));
        // Each tick, 5000 + 100 come in through the plug, 3000 + 200 leave through the point and
        // 400 + 50 leave through the storage.
        for (int i = 0; i < 20; i++) {
            fe(game, 0).receiveEnergy(5000, false);
            big(game, 0).receiveEnergy(new BigNumber(100L), false);
            fe(game, 1).extractEnergy(3000, false);
            big(game, 1).extractEnergy(new BigNumber(200L), false);
            fn(game, 2).extractEnergyL(400, false);
            big(game, 2).extractEnergy(new BigNumber(50L), false);
            game.tick(1);
        }
        List<String> screen = game.screen(0, 0);
        // Input matches the plug's 5100 per tick and output matches 3200 + 450 = 3650, so energy
        // moving between plug, storage and point inside the network adds to neither.
        assertTrue(screen.contains("Network Input: 5.1E3 FE/t"), screen::toString);
        assertTrue(screen.contains("Network Output: 3.65E3 FE/t"), screen::toString);
    }

    @Test
    void privateNetworksAreOnlyForTheirOwner() {
        TestGame game = network();
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, Long.MAX_VALUE, 0);
        place(game, ULTIMATE_FLUX_PLUGS[0].get(), 2, Long.MAX_VALUE, 0);
        game.press("Private");
        game.type(0, "Pub");
        game.press("Create");
        game.tick(1);
        // the plug moves to the public network "Pub" and leaves "Net"
        fe(game, 0).receiveEnergy(5000, false);
        // Pressing Pub on the plug's open screen moves the plug, so after the tick the point in
        // Net gets nothing of the 5000.
        game.press("Pub");
        game.tick(1);
        assertEquals(0, fe(game, 1).extractEnergy(5000, false));
        ServerPlayer other = game.server.addPlayer("Other");
        other.setPos(0.5, 64, 0.5);
        // The plug at x=2 is in the private Net, so the other player can't open it and his menu
        // stays the inventory.
        other.useBlock(at(2));
        assertNull(game.client.screen);
        assertSame(other.inventoryMenu, other.containerMenu);
        other.useBlock(at(0));
        // On the plug in the public Pub, the other player's selection lists only Pub and not the
        // private Net.
        assertEquals(List.of("Network Selection", "[Pub]", "||   [Private]   [Create]",
                "Pub   Ultimate Flux Plug (State 0)"), game.screen(0, 0));
        other.placeBlock(new ItemStack(ULTIMATE_FLUX_PLUGS[0].get()), at(3));
        other.useBlock(at(3));
        // A request to join network 1, the private Net, sent straight as a message is refused and
        // leaves his new plug in no network, while Pub is accepted.
        ClientMessages.setNetwork(other.containerMenu.containerId, 1);
        game.tick(1);
        assertEquals("No network   Ultimate Flux Plug (State 0)", last(game));
        game.press("Pub");
        assertEquals("Pub   Ultimate Flux Plug (State 0)", last(game));
    }

    @Test
    void devicesKeepNetworkOwnerAndSettingsThroughReload() {
        TestGame game = network();
        // A point with limit 1000 and priority 3.
        place(game, ULTIMATE_FLUX_POINTS[0].get(), 1, 1000, 3);
        place(game, ULTIMATE_FLUX_STORAGE.get(), 2, Long.MAX_VALUE, 0);
        game.tick(1);
        big(game, 0).receiveEnergy(new BigNumber("1E300"), false);
        game.tick(1);
        TestGame loaded = game.reload();
        loaded.tick(1);
        // After reload the plug still feeds Net and takes 5000, the point gives only its limit of
        // 1000, and the storage still shows 1E300.
        assertEquals(5000, fe(loaded, 0).receiveEnergy(5000, false));
        loaded.tick(1);
        assertEquals(1000, fe(loaded, 1).extractEnergy(1000000, false));
        assertEquals("1E300 FE", big(loaded, 2).getEnergyStored().toString());
        TileFluxDevice plug = (TileFluxDevice) loaded.server.overworld().getBlockEntity(at(0));
        assertEquals(loaded.player.getUUID(), plug.getOwnerUUID());
        // The owner is kept, so another player is still refused.
        ServerPlayer other = loaded.server.addOtherPlayer("Other");
        other.setPos(0.5, 64, 0.5);
        other.useBlock(at(0));
        assertSame(other.inventoryMenu, other.containerMenu);
        // The broken point's drop carries network 1, limit 1000 and priority 3 in its config
        // component.
        assertEquals(new FluxDeviceConfigComponent(1, Optional.empty(), Optional.of(1000L), Optional.of(3)),
                loaded.player.breakBlock(at(1)).get(FluxDataComponents.FLUX_CONFIG));
        // a network made after loading takes a new id
        loaded.player.useBlock(at(0));
        loaded.type(0, "Second");
        loaded.press("Create");
        loaded.tick(1);
        // Both Net and Second are listed, and the plug stays in Net.
        assertEquals(List.of("Network Selection", "[Net]", "[Second]", "||   [Private]   [Create]",
                "Net   Ultimate Flux Plug (State 0)"), loaded.screen(0, 0));
    }

    /**
     * A new game whose player made the private network "Net" (id 1) in the screen of a plug at x = 0.
     */
    private static TestGame network() {
        TestGame game = new TestGame();
        game.place(ULTIMATE_FLUX_PLUGS[0].get(), at(0));
        game.player.useBlock(at(0));
        game.createNetwork("Net");
        return game;
    }

    /**
     * Places a device set to join network 1 with that limit and priority.
     */
    private static void place(TestGame game, ItemLike item, int x, long limit, int priority) {
        ItemStack stack = new ItemStack(item);
        stack.set(FluxDataComponents.FLUX_CONFIG,
                new FluxDeviceConfigComponent(1, Optional.empty(), Optional.of(limit), Optional.of(priority)));
        game.player.placeBlock(stack, at(x));
    }

    /**
     * @return what the points at x = 1 and 2 give when drawn empty
     */
    private static List<Long> drain(TestGame game) {
        return List.of(fn(game, 1).extractEnergyL(Long.MAX_VALUE, false), fn(game, 2).extractEnergyL(Long.MAX_VALUE, false));
    }

    private static String last(TestGame game) {
        // The tests treat this last line of the open screen as the device's network line.
        List<String> lines = game.screen(0, 0);
        return lines.get(lines.size() - 1);
    }

    /**
     * These three views read the same block through different capabilities: the int-based Forge
     * one, the long-based FN one and the BigNumber one.
     */
    private static IEnergyStorage fe(TestGame game, int x) {
        return game.capability(Capabilities.EnergyStorage.BLOCK, at(x));
    }

    private static IFNEnergyStorage fn(TestGame game, int x) {
        return game.capability(FluxCapabilities.BLOCK, at(x));
    }

    private static IBigNumberEnergyStorage big(TestGame game, int x) {
        return game.capability(FluxCapabilities.BIG_NUMBER_BLOCK, at(x));
    }
}
