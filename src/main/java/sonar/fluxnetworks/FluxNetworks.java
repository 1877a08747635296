/*
 * Registers the mod's blocks, items, block entity types, menu types and five item data components
 * on the mod event bus. It then hooks capability, payload and screen registration on that bus, and
 * two listeners on the game bus. Capability registration offers three energy capabilities on the
 * Ultimate Flux Storage and on every plug, point and personal interface type, and each one is
 * answered by the device's getEnergyCapability. After each server tick
 * FluxNetworkData.onEndServerTick runs, and each player who logs in is sent every network. The
 * flux menu's screen is chosen by what the menu is opened on.
 */
package sonar.fluxnetworks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.client.gui.GuiUltimateFluxStorage;
import sonar.fluxnetworks.client.gui.TestEngineScreen;
import sonar.fluxnetworks.client.gui.basic.GuiTabCore;
import sonar.fluxnetworks.client.gui.tab.GuiTabDetailedSelection;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.register.Messaging;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;
import sonar.fluxnetworks.register.RegistryItems;
import sonar.fluxnetworks.register.RegistryMenuTypes;
import sonar.fluxnetworks.register.ServerMessages;

@Mod(FluxNetworks.MODID)
public final class FluxNetworks {

    public static final String MODID = "fluxnetworks";

    public FluxNetworks(@Nonnull IEventBus modEventBus) {
        RegistryBlocks.REGISTRY.register(modEventBus);
        RegistryItems.REGISTRY.register(modEventBus);
        RegistryBlockEntityTypes.REGISTRY.register(modEventBus);
        RegistryMenuTypes.REGISTRY.register(modEventBus);
        // Each supplier returns the instance already built in FluxDataComponents, so the
        // registered entry and the static field are the same object; for example "flux_color" is
        // registered as fluxnetworks:flux_color.
        DeferredRegister<DataComponentType<?>> components = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MODID);
        components.register("test_engine_authorized", () -> FluxDataComponents.TEST_ENGINE_AUTHORIZED);
        components.register("flux_color", () -> FluxDataComponents.FLUX_COLOR);
        components.register("stored_energy", () -> FluxDataComponents.STORED_ENERGY);
        components.register("symbol_energy", () -> FluxDataComponents.SYMBOL_ENERGY);
        components.register("flux_config", () -> FluxDataComponents.FLUX_CONFIG);
        // Without this call the components never enter the registry, and stacks carrying them
        // could not be saved or sent.
        components.register(modEventBus);

        modEventBus.addListener(RegisterCapabilitiesEvent.class, FluxNetworks::registerCapabilities);
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, Messaging::register);
        modEventBus.addListener(RegisterMenuScreensEvent.class, FluxNetworks::registerMenuScreens);
        // These two listeners go on the game bus, not the mod bus, because tick and login events
        // are fired there.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> FluxNetworkData.onEndServerTick());
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class,
                event -> ServerMessages.sendAllNetworks(event.getEntity()));
    }

    /**
     * Builds an id in the mod's namespace, e.g. location("gui") gives fluxnetworks:gui.
     */
    @Nonnull
    public static ResourceLocation location(@Nonnull String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private static void registerCapabilities(@Nonnull RegisterCapabilitiesEvent event) {
        // The plug, point and interface entries are arrays of holders, so they are spread into one
        // list with the storage's single holder.
        List<DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<? extends TileFluxDevice>>> types = new ArrayList<>();
        types.add(RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE);
        types.addAll(List.of(RegistryBlockEntityTypes.ULTIMATE_FLUX_PLUGS));
        types.addAll(List.of(RegistryBlockEntityTypes.ULTIMATE_FLUX_POINTS));
        types.addAll(List.of(RegistryBlockEntityTypes.PERSONAL_NETWORK_INTERFACES));
        // The same type list is registered three times, once per capability, so every device
        // answers all three.
        registerEnergy(event, FluxCapabilities.BLOCK, types);
        registerEnergy(event, FluxCapabilities.BIG_NUMBER_BLOCK, types);
        registerEnergy(event, Capabilities.EnergyStorage.BLOCK, types);
    }

    /**
     * Every device offers that capability through {@link TileFluxDevice#getEnergyCapability}.
     */
    private static <T> void registerEnergy(@Nonnull RegisterCapabilitiesEvent event, @Nonnull BlockCapability<T, Direction> cap,
                                           @Nonnull List<DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<? extends TileFluxDevice>>> types) {
        // The lambda captures cap, so one device method decides what to return for each capability
        // and side.
        ICapabilityProvider<TileFluxDevice, Direction, T> provider = (device, side) -> device.getEnergyCapability(cap, side);
        for (DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<? extends TileFluxDevice>> type : types) {
            // get() resolves the holder, so the block entity types must already be registered when
            // this event fires.
            event.registerBlockEntity(cap, type.get(), provider);
        }
    }

    private static void registerMenuScreens(@Nonnull RegisterMenuScreensEvent event) {
        event.register(RegistryMenuTypes.TEST_ENGINE_MENU.get(), TestEngineScreen::new);
        // The explicit type arguments let one lambda return either screen; the Ultimate Flux
        // Storage gets its own screen, and any other provider opens on the network selection tab.
        event.<FluxMenu, GuiTabCore>register(RegistryMenuTypes.FLUX_MENU.get(),
                (menu, inventory, title) -> menu.mProvider instanceof TileUltimateFluxStorage
                        ? new GuiUltimateFluxStorage(menu, inventory.player)
                        : new GuiTabDetailedSelection(menu, inventory.player));
    }
}
