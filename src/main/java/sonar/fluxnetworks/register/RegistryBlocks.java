/*
 * Declares the mod's blocks in a NeoForge deferred register. Plugs, points and personal network
 * interfaces are each registered ENERGY_STATES times, as name_0 to name_8, and every
 * FluxDeviceBlock gets the block entity type at the same index in RegistryBlockEntityTypes. That
 * lookup sits inside the block supplier and runs only when the block is built, which lets the two
 * classes read each other's static fields while they initialise.
 */
package sonar.fluxnetworks.register;

import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.common.block.FluxDeviceBlock;
import sonar.fluxnetworks.common.block.FluxStorageBlock;
import sonar.fluxnetworks.common.block.TestEngineBlock;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public final class RegistryBlocks {

    /**
     * Plugs, points and interfaces come in one block for each energy state.
     */
    public static final int ENERGY_STATES = 9;

    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(Registries.BLOCK, FluxNetworks.MODID);

    public static final DeferredHolder<Block, TestEngineBlock> TEST_ENGINE =
            REGISTRY.register("test_engine", () -> new TestEngineBlock(Block.Properties.of()));
    /**
     * Passes the type's holder rather than its value, so the type does not have to exist yet when
     * the block is built.
     */
    public static final DeferredHolder<Block, FluxStorageBlock> ULTIMATE_FLUX_STORAGE = REGISTRY.register(
            "ultimate_flux_storage",
            () -> new FluxStorageBlock(Block.Properties.of(), RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE));
    public static final DeferredHolder<Block, FluxDeviceBlock>[] ULTIMATE_FLUX_PLUGS =
            registerStates("ultimate_flux_plug", state -> RegistryBlockEntityTypes.ULTIMATE_FLUX_PLUGS[state]);
    public static final DeferredHolder<Block, FluxDeviceBlock>[] ULTIMATE_FLUX_POINTS =
            registerStates("ultimate_flux_point", state -> RegistryBlockEntityTypes.ULTIMATE_FLUX_POINTS[state]);
    public static final DeferredHolder<Block, FluxDeviceBlock>[] PERSONAL_NETWORK_INTERFACES =
            registerStates("personal_network_interface", state -> RegistryBlockEntityTypes.PERSONAL_NETWORK_INTERFACES[state]);

    /**
     * Unchecked because generic arrays cannot be created; state copies i, so block name_4 asks the
     * lookup for index 4.
     */
    @SuppressWarnings("unchecked")
    private static DeferredHolder<Block, FluxDeviceBlock>[] registerStates(
            String name, IntFunction<Supplier<? extends BlockEntityType<? extends TileFluxDevice>>> types) {
        DeferredHolder<Block, FluxDeviceBlock>[] blocks = new DeferredHolder[ENERGY_STATES];
        for (int i = 0; i < ENERGY_STATES; i++) {
            int state = i;
            blocks[i] = REGISTRY.register(name + "_" + i, () -> new FluxDeviceBlock(Block.Properties.of(), types.apply(state)));
        }
        return blocks;
    }

    private RegistryBlocks() {
    }
}
