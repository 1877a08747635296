/*
 * Declares the mod's block items in a NeoForge deferred register. Each device item takes its
 * registry name from the path of its block's id, so the block ultimate_flux_plug_2 gets an item
 * named ultimate_flux_plug_2, and the per-state item arrays mirror the block arrays index for
 * index. Blocks are read through get() only inside the item suppliers.
 */
package sonar.fluxnetworks.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.common.item.FluxDeviceItem;
import sonar.fluxnetworks.common.item.TestEngineItem;

public final class RegistryItems {

    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(Registries.ITEM, FluxNetworks.MODID);

    public static final DeferredHolder<Item, TestEngineItem> TEST_ENGINE = REGISTRY.register("test_engine",
            () -> new TestEngineItem(RegistryBlocks.TEST_ENGINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, FluxDeviceItem> ULTIMATE_FLUX_STORAGE =
            registerDevice(RegistryBlocks.ULTIMATE_FLUX_STORAGE);
    public static final DeferredHolder<Item, FluxDeviceItem>[] ULTIMATE_FLUX_PLUGS =
            registerDevices(RegistryBlocks.ULTIMATE_FLUX_PLUGS);
    public static final DeferredHolder<Item, FluxDeviceItem>[] ULTIMATE_FLUX_POINTS =
            registerDevices(RegistryBlocks.ULTIMATE_FLUX_POINTS);
    public static final DeferredHolder<Item, FluxDeviceItem>[] PERSONAL_NETWORK_INTERFACES =
            registerDevices(RegistryBlocks.PERSONAL_NETWORK_INTERFACES);

    private static DeferredHolder<Item, FluxDeviceItem> registerDevice(DeferredHolder<Block, ? extends Block> block) {
        // getId() is usable at once because a holder's id is fixed when it is registered; only
        // block.get() has to wait until the supplier runs.
        return REGISTRY.register(block.getId().getPath(), () -> new FluxDeviceItem(block.get(), new Item.Properties()));
    }

    @SuppressWarnings("unchecked")
    private static DeferredHolder<Item, FluxDeviceItem>[] registerDevices(DeferredHolder<Block, ? extends Block>[] blocks) {
        // One item per block, in the same order as the block array.
        DeferredHolder<Item, FluxDeviceItem>[] items = new DeferredHolder[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            items[i] = registerDevice(blocks[i]);
        }
        return items;
    }

    private RegistryItems() {
    }
}
