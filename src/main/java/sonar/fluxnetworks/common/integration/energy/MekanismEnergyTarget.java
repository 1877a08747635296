package sonar.fluxnetworks.common.integration.energy;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.common.device.energy.RemainderEnergyAdapter;
import sonar.fluxnetworks.common.device.energy.TestEngineOutputScheduler;

/**
 * Adapts Mekanism's {@code IStrictEnergyHandler} capability on a block face into a
 * {@link TestEngineOutputScheduler.Target} whose {@code receive} returns the energy actually
 * accepted, computed from Mekanism's remainder by {@link RemainderEnergyAdapter}.
 * Amounts are passed to Mekanism unscaled.
 */
public final class MekanismEnergyTarget {

    /**
     * Per-face Mekanism strict-energy capability.
     */
    private static final BlockCapability<IStrictEnergyHandler, Direction> STRICT_ENERGY =
            BlockCapability.createSided(
                    ResourceLocation.fromNamespaceAndPath("mekanism", "strict_energy_handler"),
                    IStrictEnergyHandler.class);

    /**
     * Static helper only; never instantiated.
     */
    private MekanismEnergyTarget() {
    }

    /**
     * Resolves the Mekanism handler on {@code side} of {@code neighbor} into an insertion target, or
     * {@code null} when that side exposes no strict energy capability.
     */
    @Nullable
    public static TestEngineOutputScheduler.Target find(Level level, BlockPos neighbor, Direction side) {
        // The handler is looked up once here and captured by the returned target. A later change
        // to the neighbor needs a new find call.
        final IStrictEnergyHandler handler = level.getCapability(STRICT_ENERGY, neighbor, side);
        if (handler == null) {
            return null;
        }
        return (offered, simulate) -> {
            // Zero or negative offers return 0 without calling Mekanism.
            if (offered <= 0L) {
                return 0L;
            }
            // Simulate maps to Action.SIMULATE so a dry run leaves the handler unchanged. Mekanism
            // returns what it did not take, which the adapter turns into the accepted amount.
            final long remainder = handler.insertEnergy(offered, simulate ? Action.SIMULATE : Action.EXECUTE);
            return RemainderEnergyAdapter.accepted(offered, remainder);
        };
    }
}
