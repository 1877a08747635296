/*
 * Declares the mod's block entity types in a NeoForge deferred register, each built lazily from
 * the block held in RegistryBlocks. The test engine and ultimate flux storage get one type each.
 * Plugs, points and personal network interfaces get one type per block in their RegistryBlocks
 * array, so index i here matches block i there, and i reaches the tile constructor as its energy
 * state. The array lengths are read from RegistryBlocks when this class loads, so loading it
 * initialises RegistryBlocks too. Blocks themselves are fetched with get() only inside the
 * suppliers.
 */
package sonar.fluxnetworks.register;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.common.device.TilePersonalNetworkInterface;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.device.TileUltimateFluxPlug;
import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;

public final class RegistryBlockEntityTypes {

    /**
     * Holders below resolve only after NeoForge has run this register; calling get() on them
     * earlier fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, FluxNetworks.MODID);

    /**
     * The type is valid only for the test engine block; build(null) gives it no data fixer.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileTestEngine>> TEST_ENGINE =
            REGISTRY.register("test_engine",
                    () -> BlockEntityType.Builder.of(TileTestEngine::new, RegistryBlocks.TEST_ENGINE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileUltimateFluxStorage>> ULTIMATE_FLUX_STORAGE =
            REGISTRY.register("ultimate_flux_storage", () -> BlockEntityType.Builder.of(TileUltimateFluxStorage::new,
                    RegistryBlocks.ULTIMATE_FLUX_STORAGE.get()).build(null));
    /**
     * Names come out as ultimate_flux_plug_0, ultimate_flux_plug_1 and so on, one per block in the
     * matching RegistryBlocks array.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileUltimateFluxPlug>>[] ULTIMATE_FLUX_PLUGS =
            registerStates("ultimate_flux_plug", TileUltimateFluxPlug::new, RegistryBlocks.ULTIMATE_FLUX_PLUGS);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileUltimateFluxPoint>>[] ULTIMATE_FLUX_POINTS =
            registerStates("ultimate_flux_point", TileUltimateFluxPoint::new, RegistryBlocks.ULTIMATE_FLUX_POINTS);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TilePersonalNetworkInterface>>[] PERSONAL_NETWORK_INTERFACES =
            registerStates("personal_network_interface", TilePersonalNetworkInterface::new, RegistryBlocks.PERSONAL_NETWORK_INTERFACES);

    @FunctionalInterface
    private interface StateFactory<T extends BlockEntity> {
        T create(int energyState, BlockPos pos, BlockState state);
    }

    /**
     * Unchecked because Java cannot create a generic array; the raw array only ever holds holders
     * of BlockEntityType<T>.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>>[] registerStates(
            String name, StateFactory<T> factory, DeferredHolder<Block, ? extends Block>[] blocks) {
        DeferredHolder<BlockEntityType<?>, BlockEntityType<T>>[] types = new DeferredHolder[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            // Each lambda keeps its own copy of i, so the type at index 3 builds tiles with energy
            // state 3 and is bound to block 3.
            int energyState = i;
            types[i] = REGISTRY.register(name + "_" + i, () -> BlockEntityType.Builder.of(
                    (pos, state) -> factory.create(energyState, pos, state), blocks[energyState].get()).build(null));
        }
        return types;
    }

    private RegistryBlockEntityTypes() {
    }
}
