/*
 * Registers the mod's two menu types through NeoForge's extended factory, which lets the client
 * build a menu from extra data sent with the open-menu packet. Each factory reads that buffer in a
 * fixed order that must match what the server writes. The test engine reads a block position,
 * enabled flag, output state, authorized flag, three more ContainerStates and a final int. The
 * flux menu reads only a position and casts the client's block entity there to IFluxProvider; if
 * there is no block entity, null is passed on.
 */
package sonar.fluxnetworks.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.api.device.IFluxProvider;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

public final class RegistryMenuTypes {

    /**
     * Holders here resolve only after NeoForge has run this register.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(Registries.MENU, FluxNetworks.MODID);

    /**
     * Made on the client from what {@link sonar.fluxnetworks.common.device.TileTestEngine#openMenu} writes.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TestEngineMenu>> TEST_ENGINE_MENU = REGISTRY.register(
            "test_engine", () -> IMenuTypeExtension.create((containerId, inventory, buffer) -> new TestEngineMenu(
                    containerId, inventory, buffer.readBlockPos(), buffer.readBoolean(),
                    ContainerState.STREAM_CODEC.decode(buffer), buffer.readBoolean(),
                    ContainerState.STREAM_CODEC.decode(buffer), ContainerState.STREAM_CODEC.decode(buffer),
                    ContainerState.STREAM_CODEC.decode(buffer), buffer.readInt())));

    /**
     * A flux device's menu, made on the client from the device's position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FluxMenu>> FLUX_MENU = REGISTRY.register(
            "flux_menu", () -> IMenuTypeExtension.create((containerId, inventory, buffer) -> new FluxMenu(
                    RegistryMenuTypes.FLUX_MENU.get(), containerId, inventory,
                    (IFluxProvider) inventory.player.level().getBlockEntity(buffer.readBlockPos()))));

    private RegistryMenuTypes() {
    }
}
