/*
 * Declares two sided block capabilities, both named under the mod's namespace: one for long-valued
 * energy storage and one for BigNumber energy. A block can expose either kind on each face, and
 * callers look it up with a Direction.
 */
package sonar.fluxnetworks.api;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * The energy capabilities Flux Networks exposes on block faces.
 */
public final class FluxCapabilities {

    /**
     * Long-valued Flux Networks energy.
     */
    public static final BlockCapability<IFNEnergyStorage, Direction> BLOCK =
            BlockCapability.createSided(FluxNetworks.location("fn_energy"), IFNEnergyStorage.class);

    /**
     * {@link sonar.fluxnetworks.api.energy.BigNumber} energy.
     */
    public static final BlockCapability<IBigNumberEnergyStorage, Direction> BIG_NUMBER_BLOCK =
            BlockCapability.createSided(FluxNetworks.location("big_number_energy"), IBigNumberEnergyStorage.class);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private FluxCapabilities() {
    }
}
