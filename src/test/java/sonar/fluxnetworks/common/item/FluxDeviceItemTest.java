/*
 * Checks the tooltip lines of flux device items, a flux storage's drop and the Test Engine items,
 * read as plain text. Device stacks carry a FluxDeviceConfigComponent of network id, custom name,
 * limit and priority. That component is either set directly or kept on the stack that breaking a
 * placed block returns, so the tests cover both fresh stacks and drops.
 */
package sonar.fluxnetworks.common.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.TestGame;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.register.RegistryItems;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Item tooltips: a flux device's custom name, network, limit, priority and a storage's energy;
 * the Test Engine's authorization and usage.
 */
class FluxDeviceItemTest {

    private static final BlockPos POS = TestGame.at(2);

    /**
     * Formatting codes are stripped so that expected lines can be written as plain text.
     */
    private static List<String> tooltip(TestGame game, ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, game.player, TooltipFlag.NORMAL).stream()
                .map(line -> ChatFormatting.stripFormatting(line.getString())).toList();
    }

    /**
     * An empty Optional leaves that setting unset, and the tests expect no tooltip line for it.
     */
    private static ItemStack configured(Item item, int network, Optional<String> name, Optional<Long> limit,
                                        Optional<Integer> priority) {
        ItemStack stack = new ItemStack(item);
        stack.set(FluxDataComponents.FLUX_CONFIG, new FluxDeviceConfigComponent(network, name, limit, priority));
        return stack;
    }

    @Test
    void brokenDeviceNamesItsNetworkLimitAndPriority() {
        TestGame game = new TestGame();
        // Creates a network through the plug's screen: text field 0 gets the name, then the Create
        // button submits it.
        game.place(RegistryItems.ULTIMATE_FLUX_PLUGS[0].get(), TestGame.at(1));
        game.player.useBlock(TestGame.at(1));
        game.type(0, "Main Grid");
        game.press("Create");
        Item point = RegistryItems.ULTIMATE_FLUX_POINTS[2].get();
        // The point is given network 1, the id the created network is expected to have, since the
        // drop's tooltip must then name Main Grid.
        game.player.placeBlock(configured(point, 1, Optional.empty(), Optional.of(5000L), Optional.of(7)), POS);
        game.tick(1);
        assertEquals(List.of("Ultimate Flux Point (State 2)", "Network: Main Grid", "Transfer Limit: 5,000 FE",
                "Priority: 7"), tooltip(game, game.player.breakBlock(POS)));
        // Network 9 was never created and no limit is set, so only the name and the negative
        // priority appear.
        assertEquals(List.of("Ultimate Flux Point (State 2)", "Priority: -3"),
                tooltip(game, configured(point, 9, Optional.empty(), Optional.empty(), Optional.of(-3))));
    }

    @Test
    void customNameNamesTheItemAlsoAfterPlacingAndBreaking() {
        TestGame game = new TestGame();
        Item plug = RegistryItems.ULTIMATE_FLUX_PLUGS[0].get();
        for (String name : new String[]{"Reactor Plug", ""}) {
            ItemStack stack = configured(plug, 0, Optional.of(name), Optional.empty(), Optional.empty());
            // An empty custom name falls back to the item's own name, and either form must survive
            // placing and breaking.
            String shown = name.isEmpty() ? "Ultimate Flux Plug (State 0)" : name;
            assertEquals(List.of(shown), tooltip(game, stack));
            game.player.placeBlock(stack, POS);
            assertEquals(shown, tooltip(game, game.player.breakBlock(POS)).get(0));
        }
    }

    @Test
    void storageDropShowsStoredEnergyWithPercentageAndSymbolicEnergy() {
        TestGame game = new TestGame();
        // 2^62 is half of Long.MAX_VALUE, hence 50.0%. 3E40 is beyond the long range, so the
        // figure shown is capped at Long.MAX_VALUE and 100.0%, while the Symbolic Energy line
        // still differs between the two cases.
        String[][] cases = {{"4611686018427387904", "Energy Stored: 4,611,686,018,427,387,904 FE (50.0%)", "m:{0:18L}"},
                {"3E40", "Energy Stored: 9,223,372,036,854,775,807 FE (100.0%)", "m:{0:40L}"}};
        for (String[] c : cases) {
            // Each case places a fresh storage at POS, which the previous case's break left empty.
            game.place(RegistryItems.ULTIMATE_FLUX_STORAGE.get(), POS);
            game.capability(FluxCapabilities.BIG_NUMBER_BLOCK, POS).receiveEnergy(new BigNumber(c[0]), false);
            List<String> lines = tooltip(game, game.player.breakBlock(POS));
            assertTrue(lines.contains(c[1]), lines::toString);
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("Symbolic Energy: ") && line.contains(c[2])), lines::toString);
        }
    }

    @Test
    void testEngineItemsDifferOnlyInTheirStatusLine() {
        TestGame game = new TestGame();
        String usage = "Place it, then use it to set its output per tick";
        assertEquals(List.of("Test Engine", "Authorized: outputs its configured energy", usage),
                tooltip(game, TestEngineItem.createAuthorizedStack()));
        // A stack made straight from the item, without the authorized setup, shows the
        // unauthorized line.
        assertEquals(List.of("Test Engine", "Unauthorized: outputs nothing", usage),
                tooltip(game, new ItemStack(RegistryItems.TEST_ENGINE.get())));
    }
}
