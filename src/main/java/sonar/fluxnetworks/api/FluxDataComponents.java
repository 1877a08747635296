/*
 * Declares the five component types as static instances, which FluxNetworks registers by id.
 * Persistent types are saved with the stack through their codec, and network-synchronized types
 * have a stream codec for sending to clients.
 */
package sonar.fluxnetworks.api;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;

import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;

/**
 * The data components Flux Networks keeps on item stacks, registered under {@code fluxnetworks:}.
 */
public final class FluxDataComponents {

    /**
     * Has only a save codec, no stream codec.
     */
    public static final DataComponentType<Boolean> TEST_ENGINE_AUTHORIZED =
            DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build();
    /**
     * The network colour of a device shown in a screen; empty on the client.
     */
    public static final DataComponentType<Optional<Integer>> FLUX_COLOR =
            DataComponentType.<Optional<Integer>>builder().networkSynchronized(ByteBufCodecs.optional(ByteBufCodecs.INT)).build();
    /**
     * Has only a save codec; the amount is held as a long.
     */
    public static final DataComponentType<Long> STORED_ENERGY =
            DataComponentType.<Long>builder().persistent(Codec.LONG).build();
    /**
     * The only type here with both a save codec and a stream codec.
     */
    public static final DataComponentType<SymbolEnergyComponent> SYMBOL_ENERGY =
            DataComponentType.<SymbolEnergyComponent>builder().persistent(SymbolEnergyComponent.CODEC)
                    .networkSynchronized(SymbolEnergyComponent.STREAM_CODEC).build();
    /**
     * Has only a save codec, in the form given by FluxDeviceConfigComponent.CODEC.
     */
    public static final DataComponentType<FluxDeviceConfigComponent> FLUX_CONFIG =
            DataComponentType.<FluxDeviceConfigComponent>builder().persistent(FluxDeviceConfigComponent.CODEC).build();

    /**
     * Private, so the class holds only constants.
     */
    private FluxDataComponents() {
    }
}
