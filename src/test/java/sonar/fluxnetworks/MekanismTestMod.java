/*
 * Registers a mod under the mekanism id with one cell block and its block entity type. Once
 * capabilities are registered, the cell answers two capabilities on every side. On the Mekanism
 * one it takes at most 1000 per call and reports the rest as left over. On the long-valued FN one
 * it takes any amount. Each path adds what it takes to its own counter, so a test can tell which
 * route energy used.
 */
package sonar.fluxnetworks;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * A stand-in Mekanism for the tests: one {@code mekanism:cell} block whose cell takes at most 1000 a time
 * through Mekanism's strict energy capability and counts what it takes through it and through FN.
 */
@Mod("mekanism")
public final class MekanismTestMod {

    /**
     * A capability is looked up by name and type. Creating it under the mekanism name and handler
     * class makes lookups by that name land here.
     */
    public static final BlockCapability<IStrictEnergyHandler, Direction> STRICT = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("mekanism", "strict_energy_handler"), IStrictEnergyHandler.class);
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "mekanism");
    static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mekanism");
    public static final DeferredHolder<Block, CellBlock> CELL = BLOCKS.register("cell", CellBlock::new);
    /**
     * The type is built lazily from the registered block, so it exists only after registration has
     * run.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Cell>> CELL_TYPE =
            TYPES.register("cell", () -> BlockEntityType.Builder.of(Cell::new, CELL.get()).build(null));

    public MekanismTestMod(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        TYPES.register(modEventBus);
        // Capabilities are attached when the event fires, after both registers have been filled.
        modEventBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            event.registerBlockEntity(STRICT, CELL_TYPE.get(), (cell, side) -> (amount, action) -> {
                // Example: an offer of 2500 takes 1000 and returns 1500 as not accepted. Only
                // EXECUTE adds to strict, so a simulated offer leaves the counter as it is.
                long taken = Math.min(amount, 1000);
                if (action == Action.EXECUTE) cell.strict += taken;
                return amount - taken;
            });
            // The block entity is its own FN handler, whatever the side.
            event.registerBlockEntity(FluxCapabilities.BLOCK, CELL_TYPE.get(), (cell, side) -> cell);
        });
    }

    public static final class CellBlock extends Block implements EntityBlock {

        CellBlock() {
            super(Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Cell(pos, state);
        }
    }

    public static final class Cell extends BlockEntity implements IFNEnergyStorage {

        /**
         * strict counts energy taken through the Mekanism capability, fn counts energy taken
         * through FN's.
         */
        public long strict, fn;

        Cell(BlockPos pos, BlockState state) {
            super(CELL_TYPE.get(), pos, state);
        }

        /**
         * Accepts the full amount with no cap. Only a real transfer adds to fn.
         */
        public long receiveEnergyL(long max, boolean simulate) {
            if (!simulate) fn += max;
            return max;
        }

        /**
         * Never gives energy out and always reports zero stored.
         */
        public long extractEnergyL(long max, boolean simulate) {
            return 0;
        }

        public long getEnergyStoredL() {
            return 0;
        }

        /**
         * Reports the largest long as capacity and only accepts energy, never gives it.
         */
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        public boolean canExtract() {
            return false;
        }

        public boolean canReceive() {
            return true;
        }
    }
}
